/*
 * Collects the literal parameter keys that params maps passed to track are built from, as
 * compile-time constants.
 */
package com.meldelor.sdk.core.analytics

/**
 * 埋点参数键的字面量。
 */
object MeldelorEventParams {
    // 通用实体 id
    const val ROLE_ID = "role_id"
    const val DRAMA_ID = "drama_id"
    const val EPISODE_ID = "episode_id"

    const val SOURCE = "source"

    const val CHIP_ID = "chip_id"
    const val CHIP_COUNT = "chip_count"

    const val ROOM_ID = "room_id"

    const val REMAINING = "remaining"
    const val UNLIMITED = "unlimited"
    const val EXHAUSTED = "exhausted"

    const val MODE = "mode"
    const val HAS_ACTION = "has_action"

    const val CHARACTER_COUNT = "character_count"

    const val CHATTED = "chatted"

    const val TXN_ID = "txn_id"
    const val ERROR = "error"
    const val RESEND = "resend"

    const val SCREEN = "screen"
    /**
     * Unlike the snake_case keys above, this and DURATION_MS are camelCase; the literal is the map
     * key itself, so changing its case changes the key receivers see.
     */
    const val PREV_SCREEN = "prevScreen"
    const val DURATION_MS = "durationMs"
}
