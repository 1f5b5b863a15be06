package com.meldelor.sdk.characters.chat

import java.io.IOException

/**
 * Thrown by [ImApi] when the backend reports that the chat quota is
 * exhausted.
 */
class ImQuotaExhaustedException(
    message: String = "QUOTA_EXHAUSTED",
) : IOException(message)
