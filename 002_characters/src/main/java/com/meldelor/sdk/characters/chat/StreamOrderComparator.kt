/*
 * Equal streamOrder values compare as zero, so a stable sort keeps their input order.
 */
package com.meldelor.sdk.characters.chat

// Orders timeline items by ascending streamOrder.
internal class StreamOrderComparator : Comparator<ChatTimelineItem> {
    override fun compare(a: ChatTimelineItem, b: ChatTimelineItem): Int =
        compareValues(a.streamOrder, b.streamOrder)
}
