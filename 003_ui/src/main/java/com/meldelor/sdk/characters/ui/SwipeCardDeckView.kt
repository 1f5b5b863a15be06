/*
 * A FrameLayout that holds at most two cards from a SwipeCardSource. The front card is the last
 * child and the back card is at index 0. Touches go through onInterceptTouchEvent or onTouchEvent
 * into beginTracking, shouldTakeOver and startDragging, then into finishGesture, where settleRule
 * picks commit or rebound. commit flies the front card away and keeps isBusy set until
 * finishFlight removes that card, advances position, adds the next card behind and fires the
 * callback. render resets all gesture state and rebuilds from position 0.
 */
package com.meldelor.sdk.characters.ui

import android.content.Context
import android.view.Gravity
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout
import kotlin.math.abs

/** Swipeable deck showing the cards of a [SwipeCardSource], front card on top. */
class SwipeCardDeckView(
    context: Context,
    private val onSwipedRight: (Int) -> Unit = {},
    private val onSwipedLeft: (Int) -> Unit = {},
    private val settleRule: (Float, Float, Float) -> SwipeDeckSettle = SwipeDeckPhysics::settle,
) : FrameLayout(context) {
    // Read from resources on every access and passed to every SwipeDeckPhysics call.
    private val density: Float get() = resources.displayMetrics.density
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop

    private var source: SwipeCardSource? = null
    // Index of the front item, always kept in 0 until count so the deck cycles; with count 3,
    // committing item 2 sets it back to 0.
    var position: Int = 0
        private set
    private var dragX: Float = 0f
    private var dragY: Float = 0f
    // Set from the start of commit until finishFlight; while it is set, beginTracking,
    // shouldTakeOver and commit all return early.
    var isBusy: Boolean = false
        private set
    // The end of the flight in progress, kept so a detach that cancels the flight still ends it.
    private var flightEnd: Runnable? = null

    private var dragging: Boolean = false
    private var downX: Float = 0f
    private var downY: Float = 0f
    private var velocityTracker: VelocityTracker? = null

    // With one child, that child is the front card and backCard is null, because backCard needs
    // two children.
    val frontCard: View? get() = if (childCount == 0) null else getChildAt(childCount - 1)
    val backCard: View? get() = if (childCount >= 2) getChildAt(0) else null

    // Clears busy, drag and tracker state before switching sources, then restarts at position 0
    // with freshly created cards.
    fun render(source: SwipeCardSource?) {
        cancelAnimations()
        flightEnd = null
        isBusy = false
        dragging = false
        dragX = 0f; dragY = 0f
        releaseTracker()
        this.source = source
        position = 0
        rebuild()
    }

    // Programmatic swipes pass zero velocity and reuse the current dragX/dragY; they do nothing
    // while busy or when the source is empty.
    fun swipeRight() = commit(1, 0f, 0f)
    fun swipeLeft() = commit(-1, 0f, 0f)

    // --- Touch --------------------------------------------------------------

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Claims the gesture only on a move that passes shouldTakeOver; returning true sends the
        // rest of the gesture to onTouchEvent instead of the children.
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> beginTracking(ev)
            MotionEvent.ACTION_MOVE -> {
                velocityTracker?.addMovement(ev)
                if (shouldTakeOver(ev)) {
                    startDragging()
                    return true
                }
            }
            // The gesture ended before any takeover, so the tracker is dropped and the next down
            // starts fresh.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                releaseTracker()
                dragging = false
            }
        }
        return false
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Only track when onInterceptTouchEvent didn't already start it.
                if (velocityTracker == null) beginTracking(ev)
                // Returning true on down keeps the move and up events coming when no child
                // consumed the down.
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                velocityTracker?.addMovement(ev)
                // Fallback: if the event arrives directly here rather than via
                // onInterceptTouchEvent, check the slop and claim the gesture.
                if (!dragging && shouldTakeOver(ev)) startDragging()
                // Moves before the slop is passed are consumed, but the cards stay still.
                if (!dragging) return true
                // Offsets are measured from the down point; a down at x 100 and a move to 160 give
                // dragX 60.
                dragX = ev.x - downX; dragY = ev.y - downY
                applyDragTransforms()
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                finishGesture(ev)
                return true
            }
        }
        return super.onTouchEvent(ev)
    }

    // --- Gesture routing ----------------------------------------------------

    private fun beginTracking(ev: MotionEvent) {
        if (isBusy) return
        // Stops any running rebound so it doesn't fight the drag transforms.
        cancelAnimations()
        releaseTracker()
        velocityTracker = VelocityTracker.obtain().also { it.addMovement(ev) }
        downX = ev.x; downY = ev.y
        dragging = false
    }

    private fun shouldTakeOver(ev: MotionEvent): Boolean {
        if (isBusy || dragging || frontCard == null) return false
        val dX = ev.x - downX; val dY = ev.y - downY
        // Needs horizontal travel past the slop that also exceeds vertical travel; with slop 8, dX
        // 12 and dY 5 takes over, but dX 12 and dY 20 does not.
        return abs(dX) > touchSlop && abs(dX) > abs(dY)
    }

    private fun startDragging() {
        dragging = true
        // Keeps ancestors such as scrolling parents from stealing the drag; finishGesture undoes
        // this.
        parent?.requestDisallowInterceptTouchEvent(true)
    }

    private fun finishGesture(ev: MotionEvent) {
        // Velocity is in pixels per second and is read before releaseTracker recycles the tracker.
        velocityTracker?.addMovement(ev); velocityTracker?.computeCurrentVelocity(1000)
        val vx = velocityTracker?.xVelocity ?: 0f
        val vy = velocityTracker?.yVelocity ?: 0f
        releaseTracker()
        parent?.requestDisallowInterceptTouchEvent(false)
        // A tap or an untaken gesture ends here with no animation.
        if (!dragging) return
        dragging = false
        // A cancelled gesture always rebounds, however far the card was dragged.
        if (ev.actionMasked == MotionEvent.ACTION_CANCEL) { rebound(); return }
        when (settleRule(dragX, vx, density)) {
            SwipeDeckSettle.COMMIT_RIGHT -> commit(1, vx, vy)
            SwipeDeckSettle.COMMIT_LEFT -> commit(-1, vx, vy)
            SwipeDeckSettle.REBOUND -> rebound()
        }
    }

    private fun releaseTracker() { velocityTracker?.recycle(); velocityTracker = null }

    // --- Commit / rebound ----------------------------------------------------

    private fun commit(direction: Int, velocityXPx: Float, velocityYPx: Float) {
        val src = source ?: return
        if (isBusy || src.count <= 0) return
        val leaving = frontCard ?: return
        // Captured now because position only changes in finishFlight.
        val committed = position % src.count
        val targetX = SwipeDeckPhysics.leaveTargetXPx(direction, dragX, velocityXPx, density)
        val targetY = SwipeDeckPhysics.leaveTargetYPx(dragY, velocityYPx, density)
        val duration = SwipeDeckPhysics.flightMs(dragX, dragY, targetX, targetY, velocityXPx, density)

        isBusy = true; dragging = false
        val end = Runnable { flightEnd = null; finishFlight(leaving, committed, direction) }
        flightEnd = end

        leaving.animate()
            .translationX(targetX).translationY(targetY)
            .rotation(SwipeDeckPhysics.rotationDegrees(targetX, density))
            .alpha(SwipeDeckPhysics.LEAVE_ALPHA_MIN).setDuration(duration.toLong())
            .setInterpolator(SwipeDeckPhysics.FLIGHT_INTERPOLATOR)
            .withEndAction(end)
            .start()

        // The back card grows to full size over the same duration, so it is ready to become the
        // front card once the leaving card is removed.
        backCard?.animate()?.scaleX(1f)?.scaleY(1f)?.alpha(1f)?.setDuration(duration.toLong())
            ?.setInterpolator(SwipeDeckPhysics.FLIGHT_INTERPOLATOR)?.start()
    }

    private fun finishFlight(leaving: View, committed: Int, direction: Int) {
        removeView(leaving)
        dragX = 0f; dragY = 0f; isBusy = false

        source?.let { src ->
            if (src.count > 0) {
                // With count 1 the only card has just been removed, so frontCard is null and a
                // fresh card for position 0 is added.
                position = (committed + 1) % src.count
                if (src.count > 1 || frontCard == null) {
                    addCard(src.createCard(this, nextPosition(src)), 0)
                }
                // Resets the promoted card to full scale and alpha, and sets the new back card to
                // its incoming scale at dragX 0.
                applyDragTransforms()
            }
        }

        // Fires after the deck is updated and passes the swiped item's index; a direction of 0
        // counts as right.
        if (direction >= 0) onSwipedRight(committed) else onSwipedLeft(committed)
    }

    private fun rebound() {
        dragX = 0f; dragY = 0f
        frontCard?.animate()?.translationX(0f)?.translationY(0f)?.rotation(0f)
            ?.setDuration(SwipeDeckPhysics.REBOUND_MS)?.setInterpolator(SwipeDeckPhysics.FLIGHT_INTERPOLATOR)?.start()
        // Puts the back card back at its resting scale and alpha.
        backCard?.animate()?.scaleX(SwipeDeckPhysics.INCOMING_SCALE_MIN)
            ?.scaleY(SwipeDeckPhysics.INCOMING_SCALE_MIN)
            ?.alpha(SwipeDeckPhysics.INCOMING_ALPHA_MIN)
            ?.setDuration(SwipeDeckPhysics.REBOUND_MS)?.setInterpolator(SwipeDeckPhysics.FLIGHT_INTERPOLATOR)?.start()
    }

    // --- Child management ---------------------------------------------------

    private fun rebuild() {
        removeAllViews()
        val src = source ?: return
        if (src.count <= 0) return
        val committed = position % src.count
        // The back card goes in first at index 0 and the front card is appended, so the front card
        // draws on top; a one-item source gets no back card.
        if (src.count > 1) addCard(src.createCard(this, nextPosition(src)), 0)
        addCard(src.createCard(this, committed), childCount)
        applyDragTransforms()
    }

    private fun nextPosition(src: SwipeCardSource) = (position + 1) % src.count

    private fun addCard(card: View, index: Int) {
        val declared = card.layoutParams
        // Keeps the card's own layout params, converting them to FrameLayout params and keeping
        // margins when present; otherwise the default is full width and wrapped height.
        val lp = (declared as? FrameLayout.LayoutParams)
            ?: (declared as? ViewGroup.MarginLayoutParams)?.let { FrameLayout.LayoutParams(it) }
            ?: declared?.let { FrameLayout.LayoutParams(it) }
            ?: FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        lp.gravity = Gravity.CENTER
        addView(card, index, lp)
    }

    private fun applyDragTransforms() {
        frontCard?.apply {
            translationX = dragX; translationY = dragY
            rotation = SwipeDeckPhysics.rotationDegrees(dragX, density)
            scaleX = 1f; scaleY = 1f; alpha = 1f
        }
        val p = SwipeDeckPhysics.dragProgress(dragX, density)
        backCard?.apply {
            translationX = 0f; translationY = 0f; rotation = 0f
            val s = SwipeDeckPhysics.incomingScale(p)
            scaleX = s; scaleY = s; alpha = SwipeDeckPhysics.incomingAlpha(p)
        }
    }

    private fun cancelAnimations() {
        for (i in 0 until childCount) getChildAt(i).animate().cancel()
    }

    override fun onDetachedFromWindow() {
        // Stops pending flights and recycles the tracker when the view leaves the window; a
        // cancelled flight still ends, so the deck is not left busy.
        cancelAnimations(); releaseTracker()
        flightEnd?.run()
        super.onDetachedFromWindow()
    }

}
