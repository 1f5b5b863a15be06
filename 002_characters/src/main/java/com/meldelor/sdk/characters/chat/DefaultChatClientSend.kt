/*
 * Clears a room's draft by saving empty text and 0L.
 */
package com.meldelor.sdk.characters.chat

internal suspend fun DefaultChatClient.clearDraft(roomId: String) {
    store.saveDraft(userKey, roomId, "", 0L)
}
