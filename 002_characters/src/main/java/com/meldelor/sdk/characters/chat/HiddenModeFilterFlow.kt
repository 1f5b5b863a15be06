/*
 * Flow that filters out HIDDEN modes: collecting it collects the source through a
 * HiddenModeFilterCollector wrapped around the caller's collector.
 */
package com.meldelor.sdk.characters.chat

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class HiddenModeFilterFlow(
    private val source: Flow<ChatConversionMode>,
) : Flow<ChatConversionMode> {
    override suspend fun collect(collector: FlowCollector<ChatConversionMode>) {
        source.collect(HiddenModeFilterCollector(collector))
    }
}
