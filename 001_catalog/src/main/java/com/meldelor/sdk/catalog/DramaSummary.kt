package com.meldelor.sdk.catalog

/**
 * Shape of one item inside a section block with data key `dramas`, as
 * parsed by [MeldelorCatalog.parseDramaBlock].
 */
data class DramaSummary(val id: String, val title: String, val coverUrl: String? = null)
