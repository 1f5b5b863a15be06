/*
 * Turns each screen state into the identifiers of its suggested chips, in their original order; no
 * chips yields an empty list.
 */
package com.meldelor.sdk.characters.chat

import kotlinx.coroutines.flow.FlowCollector

internal class SuggestedChipIdsMapCollector(
    private val downstream: FlowCollector<List<String>>,
) : FlowCollector<ChatScreenState> {
    override suspend fun emit(value: ChatScreenState) {
        downstream.emit(value.suggestedChips.map { it.id })
    }
}
