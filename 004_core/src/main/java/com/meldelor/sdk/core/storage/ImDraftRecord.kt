package com.meldelor.sdk.core.storage

/** A persisted draft: the unsent input text plus when it was last edited. */
public data class ImDraftRecord(val body: String, val updatedAtMs: Long)
