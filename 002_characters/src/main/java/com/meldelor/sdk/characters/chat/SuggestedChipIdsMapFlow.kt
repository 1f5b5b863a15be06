/*
 * Flow of chip-identifier lists derived from a screen-state flow by wrapping each collector in a
 * SuggestedChipIdsMapCollector.
 */
package com.meldelor.sdk.characters.chat

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SuggestedChipIdsMapFlow(
    private val source: Flow<ChatScreenState>,
) : Flow<List<String>> {
    override suspend fun collect(collector: FlowCollector<List<String>>) {
        source.collect(SuggestedChipIdsMapCollector(collector))
    }
}
