@file:JvmName("AcceptLanguageKt")

package com.meldelor.sdk.core.net.http

import java.util.Locale

/**
 * Ten tags use the ten distinct weights 1.0, 0.9 … 0.1; an eleventh would be clamped to a repeated
 * 0.1.
 */
private const val MAX_TAGS = 10

/**
 * Converts a list of [Locale]s into an `Accept-Language` header value.
 *
 * The first valid locale has no `q` weight set, so it is treated as the most preferred at
 * `q=1.0`. Subsequent entries are given strictly decreasing weights like `q=0.9`, `q=0.8` etc.
 * ([MAX_TAGS] limit is applied.) Returns null when no locale yields a usable tag.
 */
fun acceptLanguageHeaderFor(locales: List<Locale>): String? {
    val tags = ArrayList<String>(locales.size)
    for (locale in locales) {
        val tag = bcp47(locale)
        // Empty and repeated tags are skipped and do not count toward MAX_TAGS, e.g. two locales
        // rendering as en-US yield one entry.
        if (tag.isNotEmpty() && tag !in tags) {
            tags += tag
            if (tags.size >= MAX_TAGS) break
        }
    }
    if (tags.isEmpty()) return null

    return buildString {
        append(tags[0]) // preferred language, no q-value, so defaults to 1.0
        for (i in 1 until tags.size) {
            // 1 → 0.9, 2 → 0.8, 3 → 0.7 … clamped to [1, 9]
            val q = (10 - i).coerceIn(1, 9)
            append(",").append(tags[i]).append(";q=0.").append(q)
        }
    }
}

/**
 * Renders a [Locale] as a BCP-47 (RFC-5646) language tag — the format expected in the
 * `Accept-Language` header.
 *
 * * e.g. `en-US`
 * * including any script subtag — `zh-Hant-TW`
 * * language + script - `zh-Hant`
 * * language + country - `en-GB`
 * * language only - `en`
 * * empty or `und` language - empty string
 */
fun bcp47(locale: Locale): String {
    val lang = locale.language.trim()
    if (lang.isEmpty() || lang == "und") return ""
    return buildString {
        append(lang)
        // Script goes between language and country, giving zh-Hant-TW.
        locale.script.trim().takeIf { it.isNotEmpty() }?.let { append("-").append(it) }
        locale.country.trim().takeIf { it.isNotEmpty() }?.let { append("-").append(it) }
    }
}
