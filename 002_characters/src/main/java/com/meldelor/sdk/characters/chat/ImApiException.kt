package com.meldelor.sdk.characters.chat

import java.io.IOException

/**
 * Thrown by [ImApi] implementations when an IM HTTP call fails with an
 * error response; [httpStatus] is the HTTP status and [code] the error
 * code reported by the backend.
 */
class ImApiException(
    val httpStatus: Int,
    val code: Int,
    message: String,
) : IOException(message)
