/*
 * Maps a quick-menu item's concept string to a drawable resource id, returning 0 when no drawable
 * matches. A trimmed key is looked up in a fixed map, so padded input still finds its glyph, while
 * blank, null or unregistered concepts fall back to 0.
 */
package com.meldelor.sdk.characters.ui

import androidx.annotation.DrawableRes

/**
 * Concept→drawable resolution registry for quick-menu option icons.
 *
 * An option's glyph is keyed by a concept string rather than by its user-facing label, so a
 * relabelled option still resolves to the same glyph. [QuickMenuBar] draws the resolved glyph if
 * there is one and otherwise renders the option text-only.
 */
public object QuickMenuIcons {
    /**
     * These public constants are the only concept keys in the map, so item icon values must match
     * one of them exactly.
     */
    public const val CONTINUE: String = "continue"
    public const val DRAMAS: String = "dramas"
    public const val VOICE: String = "voice"
    public const val SELFIE: String = "selfie"
    public const val SEQUEL: String = "sequel"
    public const val CREDITS: String = "credits"
    public const val TOPIC: String = "topic"

    /** Concept → drawable id. */
    private val BY_CONCEPT: Map<String, Int> =
        mapOf(
            CONTINUE to R.drawable.meldelor_characters_ic_menu_continue,
            DRAMAS to R.drawable.meldelor_characters_ic_menu_dramas,
            VOICE to R.drawable.meldelor_characters_ic_menu_voice,
            SELFIE to R.drawable.meldelor_characters_ic_menu_selfie,
            SEQUEL to R.drawable.meldelor_characters_ic_menu_sequel,
            CREDITS to R.drawable.meldelor_characters_ic_menu_credits,
            TOPIC to R.drawable.meldelor_characters_ic_menu_topic,
        )

    /**
     * The glyph for [concept] (trimmed), or `0` if none is registered (an unknown, blank or absent
     * concept). The caller treats `0` as "render text-only".
     */
    @DrawableRes
    public fun resolve(concept: String?): Int {
        // Null becomes "" and returns 0 on the next line. For example, " voice " trims to "voice"
        // and resolves to its drawable, while "Voice" misses because the lookup is case-sensitive.
        val key = concept?.trim().orEmpty()
        if (key.isEmpty()) return 0
        return BY_CONCEPT[key] ?: 0
    }
}
