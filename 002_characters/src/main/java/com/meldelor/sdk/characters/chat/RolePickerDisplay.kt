/*
 * Holds what the role picker shows, with pickCards choosing between explicit characters and cards
 * built from the rows.
 */
package com.meldelor.sdk.characters.chat

import com.meldelor.sdk.characters.CharacterSummary

/**
 * 身份选择页的呈现：
 * - [items] —— 功能行。
 * - 可选角色卡（[pickCards]）：[characters] 非空时直接沿用；为空时由 [items] 派生。
 * - [source] —— 对话来源。
 */
data class RolePickerDisplay @JvmOverloads constructor(
    val items: List<HubRowItem>,
    val dramaId: String? = null,
    val episodeId: String? = null,
    val source: ChatSource = ChatSource.PLAYER,
    val characters: List<CharacterSummary> = emptyList(),
) {
    /**
     * Recomputed on every read: a non-empty characters list wins; otherwise each row becomes a
     * card from its characterId, name and avatarUrl, so three rows give three cards.
     */
    val pickCards: List<CharacterSummary>
        get() = characters.ifEmpty { items.map { CharacterSummary(it.characterId, it.name, it.avatarUrl) } }
}
