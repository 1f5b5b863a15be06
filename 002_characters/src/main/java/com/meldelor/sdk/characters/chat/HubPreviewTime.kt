/*
 * Turns a message's update time into a short preview label by comparing calendar days in the
 * device zone. Same-day times get a localized label plus a short clock, the previous day a
 * one-word label, and older ones month/day.
 */
package com.meldelor.sdk.characters.chat

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

/** Formats a preview timestamp as today's time, "yesterday", or a month/day date. */
fun formatHubPreviewTime(
    updatedAtMs: Long,
    nowMs: Long = System.currentTimeMillis(),
    locale: Locale = Locale.getDefault(),
): String {
    // Zero or negative timestamps give an empty string.
    if (updatedAtMs <= 0) return ""
    val zone = ZoneId.systemDefault()
    val zoned = Instant.ofEpochMilli(updatedAtMs).atZone(zone)
    val now = Instant.ofEpochMilli(nowMs).atZone(zone)
    // Calendar days are compared, not elapsed hours, so 23:50 yesterday still reads as yesterday
    // at 00:10.
    val today = now.toLocalDate()
    val day = zoned.toLocalDate()
    return when {
        day == today -> {
            val clock = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)
                .withLocale(locale)
                .format(zoned)
            "${hubPreviewTodayLabel(locale)} $clock"
        }
        day == today.minusDays(1) -> hubPreviewYesterdayLabel(locale)
        else -> DateTimeFormatter.ofPattern("M/d", locale).format(zoned)
    }
}

/**
 * Matches on language code only, ignoring country; unlisted languages get English.
 */
private fun hubPreviewTodayLabel(locale: Locale): String = when (locale.language) {
    "zh" -> "今天"
    "ja" -> "今日"
    "ko" -> "오늘"
    "th" -> "วันนี้"
    "vi" -> "Hôm nay"
    "es" -> "Hoy"
    "pt" -> "Hoje"
    "in" -> "Hari ini"
    else -> "Today"
}

private fun hubPreviewYesterdayLabel(locale: Locale): String = when (locale.language) {
    "zh" -> "昨天"
    "ja" -> "昨日"
    "ko" -> "어제"
    "th" -> "เมื่อวาน"
    "vi" -> "Hôm qua"
    "es" -> "Ayer"
    "pt" -> "Ontem"
    "in" -> "Kemarin"
    else -> "Yesterday"
}
