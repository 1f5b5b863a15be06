package com.meldelor.sdk.characters.chat

/**
 * Bubble send-status marker.
 */
enum class ChatSendMarker { NONE, SENDING, FAILED }
