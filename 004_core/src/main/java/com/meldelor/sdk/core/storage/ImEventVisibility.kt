package com.meldelor.sdk.core.storage

/**
 * Single source of truth for which `app.*` event types are hidden from the
 * room preview and from the timeline.
 *
 *  - [previewWorthy] is false for every type in [HIDDEN_TYPES_SQL].
 *  - [timelineVisible] is false for the same set, except that
 *    [AGENT_HOOK] always stays visible.
 */
object ImEventVisibility {
    /** Types hidden from the room preview. */
    val previewHidden: Set<String> =
        parseSqlList(HIDDEN_TYPES_SQL)

    /**
     * Types hidden from the timeline. `app.agent.hook` is always visible.
     */
    val timelineHidden: Set<String> =
        previewHidden - AGENT_HOOK

    /**
     * Must stay const: the sets above are built before this line runs, and only compile-time
     * constants are inlined, so a plain val here would still be null when they are initialized.
     */
    const val AGENT_HOOK: String =
        "app.agent.hook"

    /** Hidden event types as a quoted, comma-separated SQL list. */
    const val HIDDEN_TYPES_SQL: String =
        "'app.agent.typing', 'app.quota.update', 'app.memory.created', 'app.agent.streaming', 'app.suggested_chips.update'"

    /**
     * Parse `"'a', 'b', 'c'"` style strings into a Set of bare names.
     * [HIDDEN_TYPES_SQL] is an SQL fragment meant for WHERE-clause
     * interpolation.
     */
    private fun parseSqlList(sql: String): Set<String> =
        sql.split(',').map { it.trim().trim('\'') }.filter { it.isNotEmpty() }.toSet()

    /** Fast preview check backed by cached set. */
    fun previewWorthy(type: String): Boolean = type !in previewHidden

    /** Fast timeline check backed by cached set. */
    fun timelineVisible(type: String): Boolean = type !in timelineHidden
}
