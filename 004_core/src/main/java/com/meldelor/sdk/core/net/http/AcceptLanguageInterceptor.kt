package com.meldelor.sdk.core.net.http

import java.util.Locale
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds an `Accept-Language` header to outgoing meldelor SDK requests so the backend can
 * localize responses (error messages, labels, …).
 *
 * The language set precedence:
 *  1. **Host app locale** — the locale the host explicitly asked the SDK to mirror, installed
 *     through [HostLocales.install].
 *  2. **System Locales** — entire `LocaleList.getDefault()`
 *
 * If a caller has already set the header on a request the existing value is preserved.
 *
 * The [hostLocales] provider is explicitly called for each call for the correct dynamic switching of language at runtime.
 *
 * @param hostLocales locales the host application is currently using, or empty. Defaults to
 *   [HostLocales.current].
 * @param systemLocales the current system [Locale] list. Defaults to [deviceLocales], which reads
 *   `LocaleList.getDefault()`.
 */
class AcceptLanguageInterceptor(
    private val hostLocales: () -> List<Locale> = HostLocales::current,
    private val systemLocales: () -> List<Locale> = ::deviceLocales,
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        // A header the caller already set is sent untouched; the locale lists are not read at all
        // in that case.
        if (original.header(HEADER) != null) {
            return chain.proceed(original)
        }
        // Null means no locale gave a usable tag, so the request goes out unchanged instead of
        // carrying an empty header.
        val value = acceptLanguageHeaderFor(localesForRequest()) ?: return chain.proceed(original)
        return chain.proceed(original.newBuilder().header(HEADER, value).build())
    }

    /**
     * The host list replaces the system list rather than being merged with it, so any installed
     * host locale hides every device locale.
     */
    private fun localesForRequest(): List<Locale> {
        val host = hostLocales()
        // Case 1: host app's locale takes priority over system language 
        if (host.isNotEmpty()) return host
        // Case 2: No host app locale, so use the entire device locale list.
        return systemLocales()
    }

    private companion object {
        const val HEADER = "Accept-Language"
    }
}
