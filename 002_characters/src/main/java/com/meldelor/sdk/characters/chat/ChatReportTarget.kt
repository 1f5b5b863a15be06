/*
 * Names the reported room, optional event and character; roomLevel is true when the normalized
 * event id is null.
 */
package com.meldelor.sdk.characters.chat

data class ChatReportTarget(
    val roomId: String,
    val eventId: String?,
    val characterId: String,
    val characterName: String,
) {
    val roomLevel: Boolean
        get() = ChatReport.normalizeEventId(eventId) == null
}
