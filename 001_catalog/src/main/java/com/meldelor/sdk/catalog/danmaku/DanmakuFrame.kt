/*
 * Holds the items drawn in one frame, each with its lane and progress; EMPTY stands for a frame
 * with nothing on screen.
 */
package com.meldelor.sdk.catalog.danmaku

/**
 * Immutable snapshot of all on-screen cues for one animation frame.
 *
 * @param items Drawn cues with their assigned lanes and current animation progress.
 */
data class DanmakuFrame(val items: List<DanmakuItem>) {
    val isEmpty: Boolean get() = items.isEmpty()

    companion object {
        // @JvmField gives Java callers EMPTY as a plain static field instead of a getter on the
        // companion.
        @JvmField
        val EMPTY = DanmakuFrame(items = emptyList())
    }
}
