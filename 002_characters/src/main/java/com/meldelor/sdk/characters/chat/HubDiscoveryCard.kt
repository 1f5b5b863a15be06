/*
 * Holds the data for one discovery card.
 */
package com.meldelor.sdk.characters.chat

data class HubDiscoveryCard(
    val characterId: String,
    val name: String,
    val avatarUrl: String?,
    val avatarInitial: String,
    val portraitUrl: String = "",
    val roleTypeLabel: String? = null,
) {
    /**
     * Empty portraitUrl falls back to avatarUrl, possibly null.
     */
    val imageUrl: String?
        get() = portraitUrl.ifEmpty { avatarUrl }
}
