/*
 * Lists the kinds of chat timeline item, visible only within this module.
 */
package com.meldelor.sdk.characters.chat

/** Kind of an item in the chat timeline. */
enum class TimelineItemKind {
    ME_TEXT,
    THEM_TEXT,
    IMAGE,
    CARD,
    SYSTEM,
}
