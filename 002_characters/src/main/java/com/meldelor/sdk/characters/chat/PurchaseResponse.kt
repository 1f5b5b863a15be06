package com.meldelor.sdk.characters.chat

/**
 * Result of a successful chat-quota purchase: [messagesGranted] was added and
 * [quotaRemaining] is the new total; [quotaUnlimited] when the quota is unlimited.
 */
data class PurchaseResponse(
    val coinsSpent: Int,
    /** Messages added by this purchase. */
    val messagesGranted: Int,
    /** New remaining total after the purchase. */
    val quotaRemaining: Int,
    /** True when the quota is unlimited. */
    val quotaUnlimited: Boolean,
    /** Server purchase transaction id. */
    val transactionId: String,
    /** Server purchase token. */
    val purchaseToken: String,
)
