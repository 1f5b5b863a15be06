package com.meldelor.sdk.core.feed

/**
 * Page-block reader. Reads an optional list block from a raw page
 * payload and maps each well-formed element through a typed factory.
 *
 *   - a block is **Absent** when its key is missing, `null`, or shaped as
 *     neither a list nor a `{ itemsKey: [...] }` container;
 *   - a block container whose `itemsKey` entry is missing or not a list → **Empty**;
 *   - an explicit but empty list → **Empty**;
 *   - a non-empty list → **Present**, each element passed through [mapper].
 *
 * Example: `{ "links": [..] }` -> Present; `{ }` -> Absent; `{ "links": [] }` -> Empty.
 */
object BlockReader {

    /**
     * Reads block [key] from [payload].
     *
     * - `[key]` holding a [List] : the block items.
     * - `{ "[itemsKey]": [...] }` : container form.
     * - A non-list, non-container shape → [Presence.Absent].
     * - Empty resolved list → [Presence.Empty].
     * - Non-empty list → [Presence.Present] of each map element mapped via [mapper];
     *   non-map elements and elements whose mapping throws are dropped.
     */
    fun <T> read(
        payload: Map<String, Any?>,
        key: String,
        itemsKey: String = "items",
        mapper: (Map<String, Any?>) -> T,
    ): Presence<T> {
        // A key mapped to `null` is Absent too, so a missing block and a `null` block look the
        // same to callers.
        if (!payload.containsKey(key)) return Presence.Absent
        val raw = payload[key] ?: return Presence.Absent

        // A map is always read as the container form. A map without a list under `itemsKey` reads
        // as Empty, not Absent.
        val list: List<*> = when (raw) {
            is List<*> -> raw
            is Map<*, *> -> {
                // container form: { itemsKey: [...] } -> Empty when itemsKey missing or not a list
                raw[itemsKey] as? List<*> ?: return Presence.Empty
            }
            else -> return Presence.Absent
        }

        // An explicit `[]` stops here as Empty, so the mapper never runs.
        if (list.isEmpty()) return Presence.Empty
        val mapped = list.mapNotNull { item ->
            (item as? Map<*, *>)
                ?.let { @Suppress("UNCHECKED_CAST") (it as Map<String, Any?>) }
                ?.let { runCatching { mapper(it) }.getOrNull() }
        }
        // If every element was dropped, the block reads as Empty, so Present always holds at least
        // one item. For example, `[1, "x"]` gives Empty.
        return if (mapped.isEmpty()) Presence.Empty else Presence.Present(mapped)
    }
}
