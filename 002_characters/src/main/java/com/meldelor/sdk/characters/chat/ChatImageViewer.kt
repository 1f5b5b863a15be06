/*
 * Computes the full-screen image viewer's zoom tiers and pager pages without any UI types.
 * widthFill feeds ladder, whose tiers nextDoubleTapScale cycles on each double tap; gallery builds
 * pages from a chat timeline and indexOfKey picks the opening page.
 */
package com.meldelor.sdk.characters.chat

import kotlin.math.abs

/**
 * Pure logic for the full-screen chat-image viewer, with no Android/Compose dependency:
 *  - the WIDTH-FILL math + zoom LADDER (S0 width-fit → S1 → S2),
 *  - the DOUBLE-TAP tier resolver,
 *  - the GALLERY builder (the timeline order of the chat's IMAGE items).
 */
object ChatImageViewer {
    /** The hard S2 scale cap. */
    const val MAX_SCALE = 4f

    // ── WIDTH-FILL math ─────────────────────────────────────────────────────────────────────────

    /** Within this scale the frame is treated as AT S0. */
    const val NEAR_ONE_SCALE = 1.05f

    /** A width-fill at or below this is too close to 1× to serve as S1; the fixed ladder is used instead. */
    const val WIDTH_FILL_DEGENERATE = 1.05f

    /**
     * Scales below 1 count as S0 too, so a frame zoomed in by at most 5% is treated as unzoomed.
     */
    fun isAtS0(scale: Float): Boolean = scale <= NEAR_ONE_SCALE

    /**
     * WIDTH-FILL scale: the factor that takes the contained (fit) image to a displayed width equal to
     * the viewport width. Null for non-positive inputs.
     */
    fun widthFill(viewportW: Float, viewportH: Float, imageW: Float, imageH: Float): Float? {
        // Rejecting non-positive sizes keeps the divisions below from dividing by zero.
        if (viewportW <= 0f || viewportH <= 0f || imageW <= 0f || imageH <= 0f) return null
        // The smaller ratio fits both sides inside the viewport; viewport 2000x1000 and image
        // 1000x2000 give min(2, 0.5) = 0.5.
        val containScale = minOf(viewportW / imageW, viewportH / imageH)
        val dispW0 = imageW * containScale
        if (dispW0 <= 0f) return null
        // Here the fitted width is 500, so the width-fill is 2000 / 500 = 4; an image already
        // spanning the width yields 1.
        return viewportW / dispW0
    }

    // ── ZOOM LADDER ─────────────────────────────────────────────────────────────────────────────

    /** S1 used when the width-fill is unknown or degenerate. */
    const val LANDSCAPE_S1 = 2f

    /** S2 used when the width-fill is unknown or degenerate, capped by the max scale. */
    const val LANDSCAPE_S2 = 3.5f

    /** Floor for the S2 fallback when doubling S1 is capped too close to S1. */
    const val S2_FALLBACK_FLOOR = 2f + 0.5f

    /** Minimum S1→S2 scale gap. */
    const val MIN_TIER_GAP = 0.15f

    /** Default tolerance parameter for [nextDoubleTapScale]. */
    const val TIER_SNAP_TOL = 0.08f

    /**
     * Builds the S0/S1/S2 ladder: S1 is the width-fill, S2 is twice S1 (capped at [maxScale]),
     * kept at least [MIN_TIER_GAP] above S1 where the cap allows.
     */
    fun ladder(widthFill: Float?, maxScale: Float = MAX_SCALE): ChatImageZoomLadder {
        val s0 = 1f
        // Such a width-fill would leave S1 barely above S0, so fixed tiers 1, 2 and 3.5 (or the
        // cap) apply.
        if (widthFill == null || widthFill <= WIDTH_FILL_DEGENERATE) {
            return ChatImageZoomLadder(s0, LANDSCAPE_S1, minOf(maxScale, LANDSCAPE_S2))
        }
        val s1 = widthFill
        val doubled = minOf(maxScale, s1 * 2f)
        // Taken when the cap leaves under MIN_TIER_GAP above S1; S1 = 3.9 with cap 4 gives doubled
        // 4, below 4.05.
        val fallback = if (doubled < s1 + MIN_TIER_GAP) {
            minOf(maxScale, maxOf(s1 * 2f, S2_FALLBACK_FLOOR))
        } else {
            doubled
        }
        // S1 plus the gap is used only if it fits under the cap, so in the 3.9 example S2 stays 4.
        val s2 = if (fallback < s1 + MIN_TIER_GAP && s1 + MIN_TIER_GAP <= maxScale) s1 + MIN_TIER_GAP else fallback
        return ChatImageZoomLadder(s0, s1, s2)
    }

    /** The tier after the one nearest to [current], wrapping from the last back to the first. */
    fun nextDoubleTapScale(current: Float, ladder: ChatImageZoomLadder, snapTol: Float = TIER_SNAP_TOL): Float {
        val tiers = ladder.tiers
        // Ties pick the lower tier; with tiers 1, 1.8, 3.6 a scale of 3.5 is nearest 3.6 and wraps
        // back to 1.
        val nearest = tiers.indices.minByOrNull { abs(current - tiers[it]) } ?: 0
        return tiers[(nearest + 1) % tiers.size]
    }

    // ── Gallery ─────────────────────────────────────────────────────────────────────────────────

    /**
     * The IMAGE items of one chat timeline that have a non-blank fullscreen URL, in timeline order —
     * the viewer's pager pages.
     */
    fun gallery(items: List<ChatTimelineItem>): List<ChatImageGalleryItem> = items.mapNotNull { item ->
        val image = item.image ?: return@mapNotNull null
        if (item.kind != TimelineItemKind.IMAGE) return@mapNotNull null
        if (image.fullscreenUrl.isBlank()) return@mapNotNull null
        ChatImageGalleryItem(item.key, image.fullscreenUrl, image.pixelWidth, image.pixelHeight)
    }

    /** Pager index for a tapped tile's key; 0 when not found. */
    fun indexOfKey(gallery: List<ChatImageGalleryItem>, key: String): Int =
        gallery.indexOfFirst { it.key == key }.coerceAtLeast(0)
}
