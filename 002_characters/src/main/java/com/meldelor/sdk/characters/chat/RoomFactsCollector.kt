/*
 * Turns each emitted room list into one RoomFacts for the room whose roomId equals the model's
 * roomId.
 */
package com.meldelor.sdk.characters.chat

import kotlinx.coroutines.flow.FlowCollector

internal class RoomFactsCollector(
    private val downstream: FlowCollector<ChatViewModel.RoomFacts>,
    private val model: ChatViewModel,
) : FlowCollector<List<ChatRoom>> {
    override suspend fun emit(value: List<ChatRoom>) {
        // model.roomId is read on every list, and the first matching row wins if ids repeat.
        val row = value.firstOrNull { it.roomId == model.roomId }
        // With no match, known is false and defaults apply: composing allowed, kind UNKNOWN,
        // empty draft, chips and menu, other fields null.
        downstream.emit(
            ChatViewModel.RoomFacts(
                known = row != null,
                canCompose = row?.canCompose ?: true,
                serverRepliable = row?.serverRepliable,
                notRepliableHint = row?.notRepliableHint,
                kind = row?.kind ?: ChatRoomKind.UNKNOWN,
                serverDisplayName = row?.serverDisplayName,
                draftText = row?.draftText ?: "",
                serverAvatarUrl = row?.serverAvatarUrl,
                suggestedChips = row?.suggestedChips ?: emptyList(),
                suggestedChipsTitle = row?.suggestedChipsTitle,
                quickMenu = row?.quickMenu ?: emptyList(),
            ),
        )
    }
}
