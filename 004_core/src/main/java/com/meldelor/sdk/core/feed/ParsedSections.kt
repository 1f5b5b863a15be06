package com.meldelor.sdk.core.feed

/**
 * Result of [SectionParser.parse]. Carries the presence-aware [all] reading,
 * the renderable (registered) [rendered] sections in payload order, and the
 * unregistered [skippedTypes].
 */
data class ParsedSections(
    val all: Presence<Section>,
    val rendered: List<Section>,
    val skippedTypes: List<String>,
)
