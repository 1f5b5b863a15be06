package com.meldelor.sdk.characters.chat

/**
 * 房间举报条目。
 */
data class ReportedRoom(
    val roomId: String,
    val characterId: String,
    val characterName: String,
)
