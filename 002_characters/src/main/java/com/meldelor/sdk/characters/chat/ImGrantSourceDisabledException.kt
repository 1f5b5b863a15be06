package com.meldelor.sdk.characters.chat

import java.io.IOException

/**
 * The backend refused the requested grant [source] as unavailable;
 * [code] is the backend's error code.
 */
class ImGrantSourceDisabledException(
    val source: QuotaGrantSource,
    val code: Int,
    message: String = "GRANT_SOURCE_DISABLED",
) : IOException(message)
