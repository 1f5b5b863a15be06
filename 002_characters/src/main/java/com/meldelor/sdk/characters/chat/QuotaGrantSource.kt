/*
 * Maps the lowercase wire strings for an ad-grant claim source to enum constants, and parses
 * inbound values leniently, so unrecognised input yields null instead of an exception.
 */
package com.meldelor.sdk.characters.chat

/**
 * Source of an ad-grant claim. Wire values are lowercase strings.
 */
enum class QuotaGrantSource(val wire: String) {
    AD("ad"),

    IAA("iaa");

    companion object {
        /**
         * Tolerant parse for an inbound `source` value. Unknown or garbage
         * values return `null` rather than throwing.
         *
         * Trims and lowercases before matching, so `" AD "` parses to `AD`.
         */
        @JvmStatic
        fun fromWire(raw: String?): QuotaGrantSource? {
            // A null raw value returns null before any trimming or lowercasing happens.
            val normalized = raw?.trim()?.lowercase() ?: return null
            return entries.firstOrNull { it.wire == normalized }
        }
    }
}
