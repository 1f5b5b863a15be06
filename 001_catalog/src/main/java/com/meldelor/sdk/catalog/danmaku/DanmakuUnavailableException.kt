package com.meldelor.sdk.catalog.danmaku

import com.meldelor.sdk.core.net.MeldelorApiError
import java.io.IOException

/** Catalog danmaku fetch/load failure with typed diagnostics for host UI decisions. */
class DanmakuUnavailableException(
  message: String,
  val error: MeldelorApiError? = null,
  cause: Throwable? = null,
) : IOException(message, cause)
