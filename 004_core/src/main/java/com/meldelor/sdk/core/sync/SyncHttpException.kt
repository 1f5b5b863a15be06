package com.meldelor.sdk.core.sync

import java.io.IOException

/** HTTP failure from `GET /sync`, carrying the HTTP status and an error code. */
class SyncHttpException(
    val httpStatus: Int,
    val code: Int,
    message: String,
) : IOException(message)
