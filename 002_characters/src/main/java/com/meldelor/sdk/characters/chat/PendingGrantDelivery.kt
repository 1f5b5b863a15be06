/*
 * Reports one delivery pass as three lists of host tokens, all empty by default.
 */
package com.meldelor.sdk.characters.chat

import kotlin.jvm.JvmField

/**
 * Result of delivering the pending-grant queue: the host tokens that were applied, those
 * that lapsed past their TTL, and those that are still undelivered.
 */
data class PendingGrantDelivery(
    val delivered: List<String> = emptyList(),
    val expired: List<String> = emptyList(),
    val retained: List<String> = emptyList(),
) {
    /** True when there was nothing delivered, expired, or retained. */
    val isEmpty: Boolean get() = delivered.isEmpty() && expired.isEmpty() && retained.isEmpty()

    companion object {
        // Exposes NOTHING to Java as a static field; it equals a default instance, so isEmpty is
        // true.
        @JvmField
        val NOTHING = PendingGrantDelivery()
    }
}
