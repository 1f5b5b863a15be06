/*
 * Turns a loosely typed `character.list` payload map into a CharacterListCardModel by reading a
 * trimmed optional title and mapping each usable item to a HubDiscoveryCard.
 */
@file:JvmName("CharacterListCardKt")

package com.meldelor.sdk.characters.chat

const val WIRE_CARD_CHARACTER_LIST = "character.list"

/**
 * Parses a `character.list` payload into a [CharacterListCardModel]. Skips entries
 * that lack a non-blank `characterId`.
 */
fun characterListCardFrom(payload: Map<String, Any?>): CharacterListCardModel {
    val title = (payload["title"] as? String)?.trim()?.takeIf { it.isNotEmpty() }
    val rawItems = payload["items"] as? List<*> ?: emptyList<Any?>()
    // mapNotNull also drops entries that are not maps. For example, three items where one is a
    // String give at most two cards, still in payload order.
    val cards = rawItems.mapNotNull { raw ->
        val item = raw as? Map<*, *> ?: return@mapNotNull null
        val characterId = (item["characterId"] as? String)?.trim()?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
        // A blank or absent name falls back to the id, so id "c1" with name "  " gives name "c1",
        // and the avatar initial is then computed from "c1".
        val name = (item["name"] as? String)?.trim()?.takeIf { it.isNotEmpty() } ?: characterId
        HubDiscoveryCard(
            characterId = characterId,
            name = name,
            avatarUrl = (item["avatarUrl"] as? String)?.trim()?.takeIf { it.isNotEmpty() },
            avatarInitial = avatarInitialOf(name),
            portraitUrl = (item["portraitUrl"] as? String)?.trim().orEmpty(),
            roleTypeLabel = roleTypeLabelOf(item["roleType"] as? String),
        )
    }
    return CharacterListCardModel(title = title, cards = cards)
}
