@file:JvmName("AcceptLanguageInterceptorKt")

package com.meldelor.sdk.core.net.http

import android.os.LocaleList
import java.util.Locale

/**
 * The device's full preferred-locale list, first = most preferred, read from
 * `LocaleList.getDefault()`. If that fails, falls back to `Locale.getDefault()`, and to an empty
 * list if that fails as well.
 */
internal fun deviceLocales(): List<Locale> =
    try {
        // Reading by index keeps the list's preference order, first entry most preferred.
        val list = LocaleList.getDefault()
        (0 until list.size()).map { list[it] }
    } catch (_: Throwable) {
        // Throwable rather than Exception, so errors such as a missing class also fall through
        // here.
        try {
            listOf(Locale.getDefault())
        } catch (_: Throwable) {
            emptyList()
        }
    }
