/*
 * Normalizes report input before it is sent.
 */
package com.meldelor.sdk.characters.chat

object ChatReport {
    /** Optional reporter detail is trimmed and bounded to this length. */
    const val MAX_DETAIL_LENGTH: Int = 500

    /** Known report-reason choices. */
    val REASONS: List<ChatReportReason> = ChatReportReason.entries.toList()

    /**
     * Null becomes empty, and trimming runs before truncation, so surrounding whitespace doesn't
     * use up the limit.
     */
    fun normalizeDetail(raw: String?): String = raw?.trim().orEmpty().take(MAX_DETAIL_LENGTH)

    /**
     * Null, empty or whitespace-only input yields null.
     */
    fun normalizeEventId(raw: String?): String? = raw?.trim()?.takeIf { it.isNotEmpty() }
}
