package com.meldelor.sdk.characters

import java.io.IOException

/**
 * Carries both the transport-layer [httpStatus] and the SDK's own [code].
 */
class CharacterDetailApiException(
    val httpStatus: Int,
    val code: Int,
    message: String,
) : IOException(message)
