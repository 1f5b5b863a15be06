/*
 * The delivery state of a message: SYNCED, still SENDING, or FAILED.
 */
package com.meldelor.sdk.characters.chat

enum class MessageStatus { SYNCED, SENDING, FAILED }
