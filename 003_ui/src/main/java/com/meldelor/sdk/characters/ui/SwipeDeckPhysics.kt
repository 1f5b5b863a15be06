/*
 * Turns a released drag into a swipe outcome and the motion after it. settle picks commit or
 * rebound, the two leaveTarget functions give the throw point, flightMs times the throw and
 * flightX eases X along it. While dragging, rotationDegrees and dragProgress map the offset to
 * visuals, and dragProgress feeds the incoming scale and alpha ramps. Inputs and outputs are in
 * px; each dp constant is multiplied by the caller's density.
 */
package com.meldelor.sdk.characters.ui

import android.view.animation.DecelerateInterpolator
import android.view.animation.Interpolator
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.roundToLong

/**
 * Tuning math for the deck swipe: settle thresholds, leave-target distances,
 * flight timing and the rotation curve.
 */
internal object SwipeDeckPhysics {

    const val SWIPE_THRESHOLD_DP = 120f
    const val FLING_VELOCITY_DP_PER_S = 900f
    const val FLING_MIN_TRAVEL_DP = 36f
    const val COAST_SECONDS = 0.4f
    const val FALLBACK_FLING_DP_PER_S = 1100f
    const val ALONG_VELOCITY_FLOOR_DP_PER_S = 200f
    const val MIN_LEAVE_TRAVEL_DP = 520f
    const val LEAVE_TRAVEL_DP = 580f
    const val MAX_VERTICAL_FLING_DP_PER_S = 900f
    const val LEAVE_DROP_DP = 36f
    const val MIN_FLIGHT_SPEED_DP_PER_S = 700f
    const val MAX_FLIGHT_SPEED_DP_PER_S = 3200f
    const val MIN_FLIGHT_MS = 160L
    const val MAX_FLIGHT_MS = 420L
    const val ROTATION_DEGREES_PER_SPAN = 15f
    const val ROTATION_SPAN_DP = 300f
    const val INCOMING_SCALE_MIN = 0.92f
    const val INCOMING_ALPHA_MIN = 0.75f
    const val LEAVE_ALPHA_MIN = 0.15f
    const val REBOUND_MS = 220L

    /** Decelerating curve used for the card flight: starts fast and eases out. */
    val FLIGHT_INTERPOLATOR: Interpolator = DecelerateInterpolator()

    /**
     * Decides the settle from the drag offset and its release velocity, both in px.
     * [density] scales the dp thresholds.
     */
    fun settle(dragXPx: Float, velocityXPx: Float, density: Float): SwipeDeckSettle {
        val threshold = SWIPE_THRESHOLD_DP * density
        if (dragXPx > threshold) return SwipeDeckSettle.COMMIT_RIGHT
        if (dragXPx < -threshold) return SwipeDeckSettle.COMMIT_LEFT
        // A fling needs both speed and some travel. At density 2, a 100px drag released at
        // 2000px/s passes 1800px/s and 72px and commits, while a 50px drag at the same speed
        // rebounds.
        val flung = abs(velocityXPx) > FLING_VELOCITY_DP_PER_S * density &&
            abs(dragXPx) > FLING_MIN_TRAVEL_DP * density
        if (flung) {
            // The direction comes from the velocity sign, not the drag sign, so a rightward drag
            // released while moving left commits left.
            return if (velocityXPx > 0f) SwipeDeckSettle.COMMIT_RIGHT else SwipeDeckSettle.COMMIT_LEFT
        }
        return SwipeDeckSettle.REBOUND
    }

    /**
     * Projects how far past the release point the card coasts. The release velocity is
     * used as is only when it points in the swipe direction ([direction] >= 0 for right,
     * otherwise left) faster than a floor; otherwise at least a fallback fling speed is
     * used. A target short of the minimum leave travel is replaced by a fixed leave
     * distance. Returns a signed horizontal target in px.
     */
    fun leaveTargetXPx(direction: Int, dragXPx: Float, velocityXPx: Float, density: Float): Float {
        val dirX = if (direction >= 0) 1f else -1f
        val along = velocityXPx * dirX
        // At density 2, swiping right from 200px at 3000px/s, along is 3000 > 400 and is used as
        // is. A release at -500px/s (moving backward) uses max(500, 2200) = 2200 instead.
        val speed = if (along > ALONG_VELOCITY_FLOOR_DP_PER_S * density) {
            along
        } else {
            max(abs(along), FALLBACK_FLING_DP_PER_S * density)
        }
        // The projection is 200 + 3000 * 0.4 = 1400px, which passes the 1040px minimum.
        val target = dragXPx + dirX * speed * COAST_SECONDS
        return if (abs(target) >= MIN_LEAVE_TRAVEL_DP * density) {
            target
        } else {
            // This is an absolute position, not an offset from the drag. Drag 100px at zero
            // velocity projects 100 + 2200 * 0.4 = 980px, which is short of 1040px, so the target
            // becomes 1160px.
            dirX * LEAVE_TRAVEL_DP * density
        }
    }

    /**
     * Vertical counterpart of [leaveTargetXPx]: where the card is thrown. The release
     * vertical velocity is clamped and a small constant downward drop is added.
     * Returns a signed vertical target in px.
     */
    fun leaveTargetYPx(dragYPx: Float, velocityYPx: Float, density: Float): Float {
        val cap = MAX_VERTICAL_FLING_DP_PER_S * density
        // At density 2 the cap is 1800px/s, so drag 10px at 3000px/s gives 10 + 720 + 72 = 802px.
        val vy = velocityYPx.coerceIn(-cap, cap)
        return dragYPx + vy * COAST_SECONDS + LEAVE_DROP_DP * density
    }

    /**
     * Time in ms to throw the card from `(dragXPx, dragYPx)` to `(targetXPx, targetYPx)`
     * along the straight line from the release point, at the release speed carried by
     * [velocityXPx] clamped between the minimum and maximum flight speeds. A diagonal
     * fling travels farther, so it takes longer at the same speed. The result is clamped
     * to a floor of [MIN_FLIGHT_MS] and a ceiling of [MAX_FLIGHT_MS].
     */
    fun flightMs(
        dragXPx: Float,
        dragYPx: Float,
        targetXPx: Float,
        targetYPx: Float,
        velocityXPx: Float,
        density: Float
    ): Long {
        val distance = hypot(targetXPx - dragXPx, targetYPx - dragYPx)
        // Only the X velocity sets the speed, clamped to 1400..6400px/s at density 2; zero X
        // velocity falls back to 1400px/s.
        val speed = max(
            abs(velocityXPx).coerceIn(0f, MAX_FLIGHT_SPEED_DP_PER_S * density),
            MIN_FLIGHT_SPEED_DP_PER_S * density
        )
        // A 1200px throw at 3000px/s takes 400ms. The same throw at the 1400px/s floor would take
        // 857ms and is cut to 420ms.
        return ((distance / speed) * 1000f).roundToLong().coerceIn(MIN_FLIGHT_MS, MAX_FLIGHT_MS)
    }

    /**
     * X position of the card at flight progress [t] (clamped to 0..1), eased by
     * [FLIGHT_INTERPOLATOR] from its release point [fromXPx] to its throw point [toXPx].
     */
    fun flightX(fromXPx: Float, toXPx: Float, t: Float): Float {
        // DecelerateInterpolator with its default factor maps t to 1 - (1 - t)^2, so halfway in
        // time the card has covered 75% of the distance.
        return fromXPx + (toXPx - fromXPx) * FLIGHT_INTERPOLATOR.getInterpolation(t.coerceIn(0f, 1f))
    }

    /**
     * Signed tilt proportional to the drag, with no clamp: at density 2, a 300px drag gives 300 /
     * 600 * 15 = 7.5° and a -600px drag gives -15°.
     */
    fun rotationDegrees(dragXPx: Float, density: Float): Float =
        (dragXPx / (ROTATION_SPAN_DP * density)) * ROTATION_DEGREES_PER_SPAN

    /** Normalized 0..1 drag progress toward the commit threshold (either direction). */
    fun dragProgress(dragXPx: Float, density: Float): Float =
        (abs(dragXPx) / (SWIPE_THRESHOLD_DP * density)).coerceIn(0f, 1f)

    /**
     * Linear ramp from 0.92 at progress 0 to 1 at progress 1; progress 0.5 gives 0.96.
     */
    fun incomingScale(progress: Float): Float =
        INCOMING_SCALE_MIN + (1f - INCOMING_SCALE_MIN) * progress.coerceIn(0f, 1f)

    /**
     * Same ramp from 0.75 to 1; progress 0.5 gives 0.875.
     */
    fun incomingAlpha(progress: Float): Float =
        INCOMING_ALPHA_MIN + (1f - INCOMING_ALPHA_MIN) * progress.coerceIn(0f, 1f)
}
