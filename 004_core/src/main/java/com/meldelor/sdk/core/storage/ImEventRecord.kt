package com.meldelor.sdk.core.storage

/**
 * Event row exposed to the service layer with its content decoded into a
 * plain [Map].
 */
data class ImEventRecord(
    val eventId: String,
    val roomId: String,
    val streamOrder: Long,
    val type: String,
    val sender: String,
    val originServerTs: Long,
    val txnId: String?,
    /** Decoded JSON content. */
    val content: Map<String, Any?>,
    val localStatus: String,
)
