package com.meldelor.sdk.characters.chat

/**
 * The avatar-badge signal for a character.
 */
data class AvatarBadgeSignal(
    val characterId: String,
    val name: String,
    val avatarUrl: String?,
    val avatarInitial: String,
    val hookText: String,
    val dramaId: String?,
    val episodeId: String?,
) {
    /**
     * Build the chat context for this character, sourced from the hotspot.
     * [progress] defaults to null.
     */
    @JvmOverloads
    fun chatContext(progress: String? = null): ChatContext = ChatContext(
        roleId = characterId,
        dramaId = dramaId,
        episodeId = episodeId,
        progress = progress,
        source = ChatSource.HOTSPOT,
    )
}
