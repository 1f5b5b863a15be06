package com.meldelor.sdk.characters.chat

import java.io.IOException

/**
 * Thrown by [ImApi] when the backend refuses a send because the room is a
 * System-read-only room.
 */
class ImSystemReadOnlyException(
    message: String = "SYSTEM_READ_ONLY",
) : IOException(message)
