package com.meldelor.sdk.core.feed

/**
 * A raw page section: [type] identifies the kind of section;
 * [payload] carries its data.
 */
data class Section(val type: String, val payload: Map<String, Any?>)
