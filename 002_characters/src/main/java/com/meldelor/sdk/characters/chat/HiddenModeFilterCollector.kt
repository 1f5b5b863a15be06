/*
 * Forwards conversion modes downstream unchanged but drops every HIDDEN value, so the wrapped
 * collector never receives one.
 */
package com.meldelor.sdk.characters.chat

import kotlinx.coroutines.flow.FlowCollector

internal class HiddenModeFilterCollector(
    private val downstream: FlowCollector<ChatConversionMode>,
) : FlowCollector<ChatConversionMode> {
    override suspend fun emit(value: ChatConversionMode) {
        if (value != ChatConversionMode.HIDDEN) downstream.emit(value)
    }
}
