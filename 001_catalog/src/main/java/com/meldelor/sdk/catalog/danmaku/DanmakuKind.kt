/*
 * Splits comments into character comments and all others, each kind carrying its wire string;
 * fromWire maps a string back to a kind and never throws.
 */
package com.meldelor.sdk.catalog.danmaku

/**
 * The two kinds of comment.
 *
 * [AGENT] — a character/agent comment; gets a per-character pill colour (purple or
 * green) derived from a stable hash of the `characterId`.
 * [REGULAR] — any other comment.
 *
 * Maps to the `"agent"` / `"regular"` wire string values.
 */
enum class DanmakuKind(val wire: String) {
    AGENT("agent"),
    REGULAR("regular");

    /**
     * Matching is exact after trimming, so "agent " maps to AGENT, but "Agent" and null both map
     * to REGULAR.
     */
    companion object {
        /** Parses the wire string; any unrecognised value maps to [REGULAR]. */
        @JvmStatic
        fun fromWire(value: String?): DanmakuKind =
            entries.find { it.wire == value?.trim() } ?: REGULAR
    }
}
