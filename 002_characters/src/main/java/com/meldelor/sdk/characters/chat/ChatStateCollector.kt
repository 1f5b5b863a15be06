/*
 * Hands each emitted screen state to a non-suspending callback, in emission order.
 */
package com.meldelor.sdk.characters.chat

import kotlinx.coroutines.flow.FlowCollector

internal class ChatStateCollector(
    private val onState: (ChatScreenState) -> Unit,
) : FlowCollector<ChatScreenState> {
    override suspend fun emit(value: ChatScreenState) {
        onState(value)
    }
}
