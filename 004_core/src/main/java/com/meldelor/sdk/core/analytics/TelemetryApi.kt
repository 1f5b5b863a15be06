package com.meldelor.sdk.core.analytics

import java.io.IOException

/**
 * 遥测上报的最小契约：单次 POST，[send] 抛错 = 整批失败。
 */
interface TelemetryApi {
    /**
     * Any IOException means the whole batch failed; there is no partial success.
     */
    @Throws(IOException::class)
    fun send(events: List<TelemetryEvent>)
}
