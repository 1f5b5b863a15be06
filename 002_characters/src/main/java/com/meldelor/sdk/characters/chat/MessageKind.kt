/*
 * The content categories of a chat message, including an UNKNOWN value.
 */
package com.meldelor.sdk.characters.chat

enum class MessageKind { TEXT, CARD, IMAGE, SYSTEM, UNKNOWN }
