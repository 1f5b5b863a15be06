package com.meldelor.sdk.characters.chat

/**
 * 消息举报条目。
 * [body] 为消息内容；[fromMe] 区分发出/收到。
 */
data class ReportedMessage(
    val eventId: String,
    val roomId: String,
    val characterId: String,
    val body: String,
    val fromMe: Boolean,
)
