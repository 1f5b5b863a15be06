/*
 * Maps each screen state to its conversion mode, emitting once per state even when the mode is
 * unchanged.
 */
package com.meldelor.sdk.characters.chat

import kotlinx.coroutines.flow.FlowCollector

internal class ConversionModeMapCollector(
    private val downstream: FlowCollector<ChatConversionMode>,
) : FlowCollector<ChatScreenState> {
    override suspend fun emit(value: ChatScreenState) {
        downstream.emit(value.conversionMode)
    }
}
