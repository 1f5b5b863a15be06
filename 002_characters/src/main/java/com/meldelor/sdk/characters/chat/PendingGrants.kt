package com.meldelor.sdk.characters.chat

/** TTL for an unapplied pending grant: 7 days. */
const val PENDING_GRANT_TTL_MS: Long = 7L * 24L * 60L * 60L * 1000L

/** Upper bound on the number of pending grants. */
const val MAX_PENDING_GRANTS: Int = 64
