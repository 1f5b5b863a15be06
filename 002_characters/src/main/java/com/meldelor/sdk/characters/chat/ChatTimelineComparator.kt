/*
 * Orders chat messages ascending by their streamOrder values, compared with compareValues.
 */
package com.meldelor.sdk.characters.chat

import kotlin.comparisons.compareValues

private class ChatTimelineComparator : Comparator<ChatMessage> {
    override fun compare(a: ChatMessage, b: ChatMessage): Int =
        compareValues(a.streamOrder, b.streamOrder)
}
