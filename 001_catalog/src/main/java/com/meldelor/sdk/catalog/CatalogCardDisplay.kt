package com.meldelor.sdk.catalog

/**
 * Host-facing humanized view of one card: a title line and a subtitle
 * line, with the same shape for built-in and unknown card types.
 */
data class CatalogCardDisplay(val title: String, val subtitle: String)
