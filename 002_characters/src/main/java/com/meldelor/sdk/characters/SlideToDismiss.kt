/*
 * Maps a bottom chat sheet's drag offsets and release velocities to visual values and to a resting
 * detent, all measured as fractions of the container height. progress, fadeAlpha and shouldClose
 * serve the plain slide-to-dismiss drag. The other methods serve the three-detent sheet, and
 * settle builds on collapsedOffset and detentAt. Most methods return a fixed fallback for a
 * non-positive container height instead of dividing by it.
 */
package com.meldelor.sdk.characters

import kotlin.ranges.coerceIn

/**
 * Pure, Android-free thresholds + geometry for the slide-to-dismiss chat layer. The caller only wires the
 * results to `translationY` / alpha.
 */
public object SlideToDismiss {
    /** Fraction of the container height the content has traveled at which we treat a release as "dismiss". */
    public const val CLOSE_RATIO: Float = 0.18f

    /** Drag distance, as a fraction of container height, over which the scrim/video fades to fully gone. */
    public const val PROGRESS_SPAN_RATIO: Float = 0.5f

    /** Snap-back duration when a release doesn't close. */
    public const val SETTLE_MS: Long = 220L

    /** Fraction of the container height the sheet covers at its collapsed (peek) detent. */
    public const val PEEK_HEIGHT_RATIO: Float = 0.55f

    /** Offset span, as a fraction of container height, over which the top corner radius grows to its maximum. */
    public const val CORNER_SPAN_RATIO: Float = 0.04f

    /** Multiple of the platform min-fling velocity at which a release counts as a fling. */
    public const val FLING_VELOCITY_FACTOR: Float = 4f

    /**
     * How far the content has come along a dismiss drag: 0 at rest, 1 once it has traveled
     * [PROGRESS_SPAN_RATIO] of the container height.
     */
    @JvmStatic
    public fun progress(translationY: Float, containerHeight: Int): Float {
        val span = containerHeight * PROGRESS_SPAN_RATIO
        if (span <= 0f) return 0f
        // abs makes an upward drag count like a downward one. With height 1000 the span is 500, so
        // translationY 250 gives 0.5 and 800 clamps to 1.
        return (kotlin.math.abs(translationY) / span).coerceIn(0f, 1f)
    }

    /** Whether a dismissable release should close the bottom chat (dragged past [CLOSE_RATIO]). */
    @JvmStatic
    public fun shouldClose(translationY: Float, containerHeight: Int): Boolean {
        if (containerHeight <= 0) return false
        // With height 1000 the threshold is 180 px in either direction.
        return kotlin.math.abs(translationY) >= containerHeight * CLOSE_RATIO
    }

    /** Alpha for the fading content: 1 at progress 0, 0 at progress 1. */
    @JvmStatic
    public fun fadeAlpha(progress: Float): Float = 1f - progress.coerceIn(0f, 1f)

    /** Resting translationY of the sheet's peek detent: the part of the container the peek leaves uncovered. */
    @JvmStatic
    public fun collapsedOffset(containerHeight: Int): Float = containerHeight * (1f - PEEK_HEIGHT_RATIO)

    /** Resting translationY for each detent (0 = full, [collapsedOffset] = peek, container height = dismissed). */
    @JvmStatic
    public fun detentOffset(detent: SheetDetent, containerHeight: Int): Float =
        when (detent) {
            SheetDetent.EXPANDED -> 0f
            SheetDetent.COLLAPSED -> collapsedOffset(containerHeight)
            // The dismissed detent rests one full container height down.
            SheetDetent.DISMISSED -> containerHeight.toFloat()
        }

    /**
     * Top corner radius for a sheet offset: 0 at offset 0 (full), growing to [maxRadiusPx] once the offset
     * reaches [CORNER_SPAN_RATIO] of the container height.
     */
    @JvmStatic
    public fun cornerRadius(offset: Float, containerHeight: Int, maxRadiusPx: Float): Float {
        val span = containerHeight * CORNER_SPAN_RATIO
        if (span <= 0f) return 0f
        // The span is small: with height 1000 it is 40, so an offset of 20 gives half of
        // maxRadiusPx and any offset from 40 on gives the full radius.
        return maxRadiusPx * (offset / span).coerceIn(0f, 1f)
    }

    /** Scrim alpha as a function of sheet OFFSET: 1 at offset 0, fading to 0 at an offset of the full container height. */
    @JvmStatic
    public fun scrimAlpha(offset: Float, containerHeight: Int): Float {
        if (containerHeight <= 0) return 1f
        // With height 1000, the collapsed offset of 450 gives alpha 0.55.
        return (1f - offset / containerHeight).coerceIn(0f, 1f)
    }

    /** A fling fast enough to settle regardless of drag distance: a multiple of the platform min-fling speed. */
    @JvmStatic
    public fun flingVelocity(scaledMinimumFlingVelocity: Int): Float = scaledMinimumFlingVelocity * FLING_VELOCITY_FACTOR

    /**
     * Resolve the detent a released sheet snaps (or closes) to, from a velocity fast-path plus the displacement
     * since the drag started.
     *
     * - fling down at least [flingVelocity] → [SheetDetent.DISMISSED];
     * - fling up at least [flingVelocity] → [SheetDetent.EXPANDED];
     * - offset past [collapsedOffset] by the [CLOSE_RATIO] step → [SheetDetent.DISMISSED];
     * - moved down / up by at least that step → [SheetDetent.COLLAPSED] / [SheetDetent.EXPANDED];
     * - otherwise the detent the drag started from.
     */
    @JvmStatic
    public fun settle(
        restOffset: Float,
        offset: Float,
        velocityY: Float,
        containerHeight: Int,
        flingVelocity: Float,
    ): SheetDetent {
        if (containerHeight <= 0) return SheetDetent.EXPANDED
        val toward = offset - restOffset
        // Velocity is checked before distance, so a fast fling wins even after a tiny drag. A
        // positive velocityY means downward, matching positive offsets.
        if (velocityY >= flingVelocity) return SheetDetent.DISMISSED
        if (velocityY <= -flingVelocity) return SheetDetent.EXPANDED
        val closeStep = containerHeight * CLOSE_RATIO
        val collapsed = collapsedOffset(containerHeight)
        return when {
            // With height 1000, closeStep is 180 and collapsed is 450, so a release at offset 630
            // or beyond dismisses, whatever detent the drag started from.
            offset >= collapsed + closeStep -> SheetDetent.DISMISSED
            // Displacement is measured from restOffset. From EXPANDED (0), a release at 200
            // collapses. From COLLAPSED (450), a release at 300 has moved up only 150 and falls
            // through.
            toward >= closeStep -> SheetDetent.COLLAPSED
            -toward >= closeStep -> SheetDetent.EXPANDED
            else -> detentAt(restOffset, containerHeight)
        }
    }

    /**
     * The detent an offset is nearest to, choosing only between EXPANDED and COLLAPSED; the DISMISSED band is
     * left to the displacement threshold in [settle].
     */
    @JvmStatic
    public fun detentAt(offset: Float, containerHeight: Int): SheetDetent {
        if (containerHeight <= 0) return SheetDetent.EXPANDED
        val collapsed = collapsedOffset(containerHeight)
        // The split lies halfway to the peek offset, so with height 1000 offsets from 225 on count
        // as COLLAPSED. settle passes the starting rest offset here, so a short drag returns to
        // the detent it began at.
        return if (offset >= collapsed / 2f) SheetDetent.COLLAPSED else SheetDetent.EXPANDED
    }
}
