package com.meldelor.sdk.core.net.http

import java.util.Locale

/**
 * The language list the HOST APP has explicitly set to be mirrored in `Accept-Language`.
 *
 * Defaults empty meaning that the SDK will use the locale provided by the device / OS settings.
 */
object HostLocales {
    /**
     * Volatile so that a list installed on one thread is seen by request threads calling
     * current(); the reference is swapped whole, never mutated.
     */
    @Volatile
    private var installed: List<Locale> = emptyList()

    /** Returns the locales currently installed. Empty when the host is following the system locale. */
    fun current(): List<Locale> = installed

    /**
     * Installs [locale] as the only host locale. A null locale, or one without a usable language
     * tag, clears it (follow system locale).
     */
    fun install(locale: Locale?) {
        installed =
            if (locale != null && bcp47(locale).isNotEmpty()) {
                listOf(locale)
            } else {
                emptyList()
            }
    }
}
