package com.meldelor.sdk.characters.chat

import java.io.IOException

/**
 * Backend rejected the grant because the daily grant cap was reached.
 */
class ImGrantDailyCapException(
    message: String = "GRANT_DAILY_CAP",
) : IOException(message)
