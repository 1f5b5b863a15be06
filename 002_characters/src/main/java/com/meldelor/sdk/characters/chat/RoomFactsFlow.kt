/*
 * Maps a room-list flow to RoomFacts for the model's room; each collect runs the source again
 * through a fresh RoomFactsCollector.
 */
package com.meldelor.sdk.characters.chat

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class RoomFactsFlow(
    private val source: Flow<List<ChatRoom>>,
    private val model: ChatViewModel,
) : Flow<ChatViewModel.RoomFacts> {
    override suspend fun collect(collector: FlowCollector<ChatViewModel.RoomFacts>) =
        source.collect(RoomFactsCollector(collector, model))
}
