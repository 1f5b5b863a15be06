package com.meldelor.sdk.characters.chat

import java.io.IOException

/** The same report was already filed. */
class ImReportDuplicateException(
    message: String = "DUPLICATE_REPORT",
) : IOException(message)
