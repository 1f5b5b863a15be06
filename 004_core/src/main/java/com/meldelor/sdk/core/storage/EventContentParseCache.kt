package com.meldelor.sdk.core.storage

/**
 * LRU cache of parsed event contents keyed by event_id. A cached entry is only
 * reused when its stored JSON matches the requested content. Bounded by entry count.
 */
class EventContentParseCache(private val maxEntries: Int = DEFAULT_MAX_ENTRIES) {

  /**
   * Access order makes even get() reorder entries, so every lookup mutates the map and must run
   * under the lock.
   */
  private val lru = object : LinkedHashMap<String, Entry>(64, 0.75f, true) {
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Entry>): Boolean =
      size > maxEntries
  }

  var hits: Long = 0
    private set
  var misses: Long = 0
    private set

  fun parse(
    eventId: String,
    contentJson: String,
  ): Map<String, Any?> = synchronized(lru) {
    val cached = lru[eventId]
    // The same event_id with a changed body counts as a miss and replaces the old entry.
    if (cached != null && cached.contentJson == contentJson) {
      hits += 1
      return@synchronized cached.parsed
    }
    misses += 1
    val parsed = parseJsonObject(contentJson)
    lru[eventId] = Entry(contentJson, parsed)
    parsed
  }

  private class Entry(val contentJson: String, val parsed: Map<String, Any?>)

  private companion object {
    const val DEFAULT_MAX_ENTRIES = 512
  }
}
