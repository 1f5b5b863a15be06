package com.meldelor.sdk.core.sync

/** Snapshot quota của 1 character. */
data class QuotaSnapshot(val remaining: Int, val unlimited: Boolean)
