/*
 * Holds the immutable values the connection sheet renders for one character, plus optional drama
 * and episode ids that default to null. The companion factory copies id, name and avatar URL from
 * a CharacterSummary.
 */
package com.meldelor.sdk.characters.chat

import com.meldelor.sdk.characters.CharacterSummary
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

/**
 * Data the connection sheet renders. Can be built from a
 * [com.meldelor.sdk.characters.CharacterSummary] via [of].
 *
 * @param hotspotText Pre-rendered hotspot copy shown on the sheet.
 */
public data class ConnectionSheetDisplay(
    public val characterId: String,
    public val name: String,
    public val avatarUrl: String?,
    public val avatarInitial: String,
    public val hotspotText: String,
    public val dramaId: String? = null,
    public val episodeId: String? = null,
) {
    public companion object {
        /**
         * JvmStatic and JvmOverloads let Java call of directly on the class with two, three or
         * four arguments, leaving omitted ids null. avatarInitial is always derived from the
         * summary's name through avatarInitialOf and is never passed in.
         */
        @JvmStatic
        @JvmOverloads
        public fun of(
            character: CharacterSummary,
            hotspotText: String,
            dramaId: String? = null,
            episodeId: String? = null,
        ): ConnectionSheetDisplay = ConnectionSheetDisplay(
            characterId = character.id,
            name = character.name,
            avatarUrl = character.avatarUrl,
            avatarInitial = avatarInitialOf(character.name),
            hotspotText = hotspotText,
            dramaId = dramaId,
            episodeId = episodeId,
        )
    }
}
