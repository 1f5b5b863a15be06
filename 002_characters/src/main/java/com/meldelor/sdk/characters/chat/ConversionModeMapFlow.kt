/*
 * Flow of conversion modes derived from a screen-state flow; each collect runs the source through
 * a ConversionModeMapCollector that feeds the caller.
 */
package com.meldelor.sdk.characters.chat

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ConversionModeMapFlow(
    private val source: Flow<ChatScreenState>,
) : Flow<ChatConversionMode> {
    override suspend fun collect(collector: FlowCollector<ChatConversionMode>) {
        source.collect(ConversionModeMapCollector(collector))
    }
}
