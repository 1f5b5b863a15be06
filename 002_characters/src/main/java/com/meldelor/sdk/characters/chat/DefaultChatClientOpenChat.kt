/*
 * Opens a chat remotely, discarding any failure the call throws.
 */
package com.meldelor.sdk.characters.chat

internal suspend fun DefaultChatClient.openChatQuietly(context: ChatContext) {
    runCatching { openChatRemote(context) }
}
