package com.meldelor.sdk.core.feed

/**
 * Parses the `sections` array of a sectioned-page payload.
 *
 * The `sections` key uses [BlockReader] so an absent / non-list
 * `sections` is [Presence.Absent] while an empty list is [Presence.Empty]
 * (a valid empty page).
 *
 * Unknown section types are silently skipped from [ParsedSections.rendered]
 * and reported in [ParsedSections.skippedTypes] only — they are never thrown.
 */
class SectionParser {

    /** Section type tokens the host app can render. */
    private val known: LinkedHashSet<String> = linkedSetOf()

    /** Registers a section type token the host app can render; unregistered types are skipped. */
    fun registerSectionType(type: String): SectionParser = apply { known += type }

    /**
     * Returns a snapshot copy, so later registrations do not show up in it and callers cannot
     * change the registry through it.
     */
    fun knownTypes(): Set<String> = known.toSet()

    /** Parses the `sections` array of a sectioned-page payload. */
    fun parse(payload: Map<String, Any?>, sectionsKey: String = "sections"): ParsedSections {
        val all = BlockReader.read(payload, sectionsKey) { parseSection(it) }
        val sections = all.itemsOrEmpty()
        // Keeps payload order and any repeated sections.
        val rendered = sections.filter { it.type in known }
        // Lists each unknown type once, in first-seen order. For example, types `[a, x, b, x]`
        // with `a` and `b` registered give `[x]`.
        val skipped = sections.map { it.type }.filterNot { it in known }.distinct()
        return ParsedSections(all = all, rendered = rendered, skippedTypes = skipped)
    }

    /**
     * An element with no map `payload` keeps the whole raw element, including its `type` key, as
     * the payload.
     */
    @Suppress("UNCHECKED_CAST")
    private fun parseSection(raw: Map<String, Any?>): Section =
        Section(
            type = raw["type"] as? String ?: "",
            payload = (raw["payload"] as? Map<String, Any?>) ?: raw,
        )
}
