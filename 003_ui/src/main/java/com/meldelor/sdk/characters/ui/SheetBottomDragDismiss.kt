/*
 * Turns vertical downward drags on a bottom-sheet card into a dismiss gesture, with four entry
 * points: a touch listener on the handle, an item-touch listener on the optional RecyclerView, a
 * touch listener on the optional scroll view, and the host's own
 * onInterceptTouchEvent/onTouchEvent. Each entry point starts a drag through beginDrag, which
 * records the start point and the card's resting translation. Each then feeds handleDrag, which
 * moves the card, fades the scrim through updateScrim, and on release either calls onDismiss or
 * animates the card back. All paths share one set of single-slot arrays for positions and flags,
 * so only one gesture is tracked at a time. attach must run before any listener can fire, and
 * detach removes the listeners and resets that shared state.
 */
package com.meldelor.sdk.characters.ui

import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.ViewParent
import android.widget.ScrollView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.meldelor.sdk.characters.SlideToDismiss
import kotlin.math.abs

/**
 * Bottom-sheet drag-dismiss. The grabbable handle strip dismisses on ANY drag
 * (it has no scrollable content). The separate list "pull-down-to-dismiss" gestures
 * (see below) arm ONLY while the content is at its scrolled-to-top, so once you are
 * scrolled the finger scrolls the list and the sheet never jumps.
 *
 * The card follows the drag and the scrim fades with it; a fling-down or a drag that
 * [SlideToDismiss.shouldClose] accepts dismisses, otherwise the card snaps back.
 * Always vertical, never horizontal.
 */
internal class SheetBottomDragDismiss(
    private val host: ViewGroup,
    private val card: View,
    private val scrim: View,
    private val dragHandle: View,
    /**
     * Bottom edge (px, card-relative) of the region that accepts the direct ANY-drag
     * dismiss. Touches below this line dismiss only while the content under them is
     * scrolled to its top. 0 = no direct zone.
     */
    private val dragZoneBottomPx: Int,
    private val listPullDismiss: RecyclerView?,
    private val scrollPullDismiss: View?,
    private val onDismiss: () -> Unit,
) {

    /**
     * Distance in px a finger must travel downward before any path here treats the touch as a
     * drag; every check needs a strict greater-than against it.
     */
    private val touchSlop = ViewConfiguration.get(card.context).scaledTouchSlop
    /**
     * Release velocity threshold for a fling-down, compared against a velocity that handleDrag
     * computes over 1000 ms, so it is in px per second.
     */
    private val minFlingVelocity =
        SlideToDismiss.flingVelocity(ViewConfiguration.get(card.context).scaledMinimumFlingVelocity)

    // Drag state, shared with the listeners below.
    private var downRawY = 0f
    /**
     * Screen X at DOWN, used only to reject mostly horizontal moves, where dy must exceed |dx|.
     */
    private var downRawX = 0f
    /**
     * Screen Y of the MOVE that actually began the drag, so the card's offset starts at zero
     * rather than jumping by the slop distance.
     */
    private var startRawY = 0f
    /**
     * Card translationY when the drag began. It is non-zero if an interrupted snap-back left the
     * card partway, and the drag offset is added on top of it.
     */
    private var restTranslationY = 0f
    /**
     * True from beginDrag until handleDrag processes UP/CANCEL; without it MOVE and release events
     * are ignored.
     */
    private var tracking = false
    /**
     * Set when the host-level intercept claims the gesture; later MOVEs then return true
     * immediately.
     */
    private var intercepting = false
    /**
     * Set once the RecyclerView listener has claimed the gesture, so its onTouchEvent forwards
     * events to handleDrag.
     */
    private var listPullTracking = false
    /**
     * Set once the scroll-view listener has claimed the gesture; it keeps later events consumed so
     * the scroll view does not scroll during the pull.
     */
    private var scrollPullTracking = false
    /**
     * Fixed at DOWN, so a drag that starts in the handle strip and moves into the content still
     * counts as a handle drag.
     */
    private var downInDragZone = false
    /**
     * The tracker for the active drag. It is recycled and nulled on release, replaced in
     * beginDrag, and released in detach.
     */
    private var velocityTracker: VelocityTracker? = null

    // Grabbable handle / header strip: takes any vertical drag directly. It has no
    // scrollable content, so a drag maps straight to sheet motion.
    // It keeps the ancestors, the host among them, from intercepting the drag it began at DOWN.
    private val handleDragListener = View.OnTouchListener { view, event ->
        if (event.actionMasked == MotionEvent.ACTION_DOWN) view.parent?.requestDisallowInterceptTouchEvent(true)
        handleDrag(event)
    }

    // Listening at the RecyclerView level lets our intercept run BEFORE the RecyclerView
    // claims the touch, so a downward drag at the list's top hands off to the sheet gesture.
    private val listPullListener = object : RecyclerView.SimpleOnItemTouchListener() {
        // Returning true makes RecyclerView send the rest of the gesture to onTouchEvent below
        // instead of scrolling.
        override fun onInterceptTouchEvent(rv: RecyclerView, event: MotionEvent): Boolean {
            // Only from the content list, scrolled to its very top.
            if (listPullDismiss == null) return false
            // canScrollVertically(-1) is true while content can still move toward its top; the
            // list keeps the gesture, and DOWN is not recorded here in that case.
            if (rv.canScrollVertically(-1)) return false
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // Records the DOWN point; tracking stays off until a MOVE passes the slop and
                    // direction test.
                    downRawY = event.rawY
                    downRawX = event.rawX
                    listPullTracking = false
                }
                MotionEvent.ACTION_MOVE -> {
                    val dy = event.rawY - downRawY
                    val dx = event.rawX - downRawX
                    // Example with touchSlop 8: dy 20, dx 5 passes; dy 20, dx 25 is mostly
                    // horizontal and fails; dy 6 is still within slop.
                    if (dy > touchSlop && dy > abs(dx)) {
                        // Downward pull with nothing left to scroll: take the gesture
                        // and stop the list from scrolling further.
                        listPullTracking = true
                        // Stops the ancestors of the list from intercepting the gesture that has
                        // now been claimed.
                        rv.parent?.requestDisallowInterceptTouchEvent(true)
                        // This MOVE becomes the zero point for the card's offset.
                        beginDrag(event)
                        return true
                    }
                }
            }
            return false
        }

        // Events reach this only after interception returned true; if no pull was claimed, they
        // are dropped.
        override fun onTouchEvent(rv: RecyclerView, event: MotionEvent) {
            if (listPullTracking) handleDrag(event)
        }
    }

    // While the scroll view is unscrolled, a downward drag pulls the whole sheet down;
    // once scrolled, it scrolls normally and no sheet movement occurs.
    private val scrollPullListener = View.OnTouchListener { view, event ->
        if (!isScrollPullTarget(view) || view.canScrollVertically(-1)) {
            // Not a scroll view, or its content is scrolled: report the event unhandled so normal
            // scrolling proceeds.
            scrollPullTracking = false
            return@OnTouchListener false
        }

        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downRawY = event.rawY
                downRawX = event.rawX
                scrollPullTracking = false
                // DOWN is never consumed, so the scroll view still runs its own touch handling.
                false
            }
            MotionEvent.ACTION_MOVE -> {
                // Once the pull has begun, the card follows the finger.
                if (scrollPullTracking) return@OnTouchListener handleDrag(event)
                val dy = event.rawY - downRawY
                val dx = event.rawX - downRawX
                if (dy > touchSlop && dy > abs(dx)) {
                    scrollPullTracking = true
                    // Keeps ancestors from taking the gesture back mid-pull.
                    view.parent?.requestDisallowInterceptTouchEvent(true)
                    beginDrag(event)
                    // Consuming the event skips the scroll view's own onTouchEvent, so it does not
                    // scroll while the sheet moves.
                    true
                } else {
                    // Below the threshold the event is consumed only if a pull has already
                    // started.
                    scrollPullTracking
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (scrollPullTracking) {
                    // handleDrag decides between dismiss and snap-back and clears the shared
                    // flags.
                    handleDrag(event)
                    scrollPullTracking = false
                    true
                } else {
                    false
                }
            }
            else -> scrollPullTracking
        }
    }

    /**
     * Replaces any touch listener already set on the handle and on the scroll view.
     */
    fun attach() {
        dragHandle.setOnTouchListener(handleDragListener)
        listPullDismiss?.addOnItemTouchListener(listPullListener)
        scrollPullDismiss?.setOnTouchListener(scrollPullListener)
    }

    /**
     * Also recycles a live velocity tracker and clears every flag, so a half-finished gesture
     * cannot resume after reattaching; card position and scrim alpha are left unchanged.
     */
    fun detach() {
        dragHandle.setOnTouchListener(null)
        listPullDismiss?.removeOnItemTouchListener(listPullListener)
        scrollPullDismiss?.setOnTouchListener(null)
        velocityTracker?.recycle()
        velocityTracker = null
        tracking = false
        intercepting = false
        listPullTracking = false
        scrollPullTracking = false
        downInDragZone = false
    }

    /**
     * Routes an intercepted touch from the host. Vertical downward drags over the
     * card take priority; mostly horizontal gestures are left to the children.
     */
    fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downRawY = ev.rawY
                downRawX = ev.rawX
                intercepting = false
                // Remember whether this touch is on the grabbable handle / header. A drag
                // there dismisses the sheet independent of any list's scroll position.
                downInDragZone = touchInDragZone(ev)
                // The zone flag is set before the card check, so it is refreshed for every DOWN,
                // even one outside the card.
                if (!touchOnCard(ev)) return false
                // Don't claim DOWN here; the decision is made on MOVE.
                if (downInDragZone) return false
                val scrollable = scrollableUnder(ev)
                if (scrollable != null && scrollable.canScrollVertically(-1)) return false
                return false
            }
            MotionEvent.ACTION_MOVE -> {
                // Once claimed, every further MOVE stays with the host.
                if (intercepting) return true
                if (!touchOnCard(ev)) return false
                val dy = ev.rawY - downRawY
                val dx = ev.rawX - downRawX
                // Needs a downward move beyond slop that is steeper than 45 degrees. Example: dy
                // 30, dx -40 fails because 30 <= 40, and the move goes to the children.
                if (dy <= touchSlop || dy <= abs(dx)) return false
                if (downInDragZone) {
                    // Grabbable handle / header: always dismisses on a vertical drag.
                    beginDrag(ev)
                    intercepting = true
                    // host.parent is told not to intercept, so outer containers cannot take the
                    // gesture away mid-drag.
                    host.parent?.requestDisallowInterceptTouchEvent(true)
                    return true
                }
                // Pull-down-to-dismiss only from the TOP: if the list is scrolled
                // down, leave the gesture to the list and do NOT move the sheet.
                val scrollable = scrollableUnder(ev)
                if (scrollable != null && scrollable.canScrollVertically(-1)) return false
                beginDrag(ev)
                intercepting = true
                host.parent?.requestDisallowInterceptTouchEvent(true)
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Ends the gesture at host level, reporting whether it had been claimed and
                // clearing the flags for the next DOWN.
                val was = intercepting
                intercepting = false
                downInDragZone = false
                return was
            }
            else -> return intercepting
        }
    }

    /**
     * Routes touch events delivered after [onInterceptTouchEvent] returned true or
     * while a drag is being tracked.
     */
    fun onTouchEvent(ev: MotionEvent): Boolean {
        // Events are handled only after a host claim or while a drag is tracked; otherwise the
        // host keeps its normal handling.
        if (!intercepting && !tracking) return false
        return handleDrag(ev)
    }

    /**
     * Works in screen coordinates so any event source can be tested; edges count as inside.
     */
    private fun touchOnCard(ev: MotionEvent): Boolean {
        val loc = IntArray(2)
        card.getLocationOnScreen(loc)
        val x = ev.rawX - loc[0]
        val y = ev.rawY - loc[1]
        return x in 0f..card.width.toFloat() && y in 0f..card.height.toFloat()
    }

    /**
     * True when the touch lands within [dragZoneBottomPx] of the card's top edge, the
     * region where any downward drag dismisses.
     */
    private fun touchInDragZone(ev: MotionEvent): Boolean {
        // A zero or negative bound disables the zone.
        if (dragZoneBottomPx <= 0) return false
        val loc = IntArray(2)
        card.getLocationOnScreen(loc)
        // Example: card top at screen Y 600 and dragZoneBottomPx 48. rawY 630 gives y 30, inside;
        // rawY 660 gives 60, outside; rawY 590 gives -10, outside. X is not checked here.
        val y = ev.rawY - loc[1]
        return y in 0f..dragZoneBottomPx.toFloat()
    }

    /**
     * The topmost scrollable view whose bounds contain this touch point, walking the
     * card's view hierarchy. Used to decide whether a downward drag should start a
     * dismiss: only when no scrollable there can scroll up any further.
     */
    private fun scrollableUnder(ev: MotionEvent): View? {
        // A card that is not a ViewGroup has no children, so nothing scrollable can be under the
        // touch.
        val group = card as? ViewGroup ?: return null
        val loc = IntArray(2)
        group.getLocationOnScreen(loc)
        // Card-local integer coordinates match the children's left/top/right/bottom, which are
        // relative to their parent.
        val x = (ev.rawX - loc[0]).toInt()
        val y = (ev.rawY - loc[1]).toInt()
        return findScrollableAt(group, x, y)
    }

    private fun findScrollableAt(parent: ViewGroup, x: Int, y: Int): View? {
        // Walks from the last child, which draws on top, so an overlapping upper view wins.
        for (i in parent.childCount - 1 downTo 0) {
            val child = parent.getChildAt(i)
            // Right and bottom edges are exclusive; child translation and scroll offsets are not
            // applied.
            if (x < child.left || x >= child.right || y < child.top || y >= child.bottom) continue
            // Returns the first RecyclerView, ScrollView or NestedScrollView hit without
            // descending into it; other scrolling views are treated as plain containers.
            if (child is RecyclerView || child is ScrollView || child is NestedScrollView) return child
            if (child is ViewGroup) {
                // Shifts the point into the child's coordinate space before recursing.
                val nested = findScrollableAt(child, x - child.left, y - child.top)
                if (nested != null) return nested
            }
        }
        return null
    }

    private fun isScrollPullTarget(view: View): Boolean =
        view is ScrollView || view is NestedScrollView

    private fun beginDrag(event: MotionEvent) {
        // Stop any running snap-back animation; cancel() leaves translationY where it
        // currently is, so the drag continues from the card's present position.
        card.animate().cancel()
        // Any tracker left from an earlier drag is recycled before a fresh one is obtained, so at
        // most one is held.
        velocityTracker?.recycle()
        velocityTracker = VelocityTracker.obtain().apply { addMovement(event) }
        startRawY = event.rawY
        restTranslationY = card.translationY
        tracking = true
    }

    /**
     * Shared by all entry points; the result says whether the event was consumed. A DOWN starts a
     * drag at once, so a handle drag follows the finger from first contact with no slop.
     */
    private fun handleDrag(event: MotionEvent): Boolean {
        return when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                beginDrag(event)
                true
            }
            MotionEvent.ACTION_MOVE -> {
                if (!tracking) return false
                velocityTracker?.addMovement(event)
                // Upward motion past the start is clamped to zero, so the card never rises above
                // where the drag began. Example: rest 0, start 500, finger at 560 gives
                // translation 60; at 470 it gives 0.
                val dy = (event.rawY - startRawY).coerceAtLeast(0f)
                card.translationY = restTranslationY + dy
                updateScrim()
                true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (!tracking) return false
                // Every flag is cleared here, so the next gesture starts fresh whichever entry
                // point drove this one.
                tracking = false
                intercepting = false
                listPullTracking = false
                scrollPullTracking = false
                downInDragZone = false
                velocityTracker?.addMovement(event)
                // A unit of 1000 gives px per second; a positive yVelocity means the finger moved
                // down.
                velocityTracker?.computeCurrentVelocity(1000)
                // Falls back to 0 when no tracker exists, leaving the decision to shouldClose
                // alone.
                val vy = velocityTracker?.yVelocity ?: 0f
                velocityTracker?.recycle()
                velocityTracker = null
                val height = card.height
                // Either a downward fling at or above the threshold, or SlideToDismiss.shouldClose
                // on the current offset, closes the sheet; otherwise the card returns.
                if (vy >= minFlingVelocity || SlideToDismiss.shouldClose(card.translationY, height)) {
                    // The card stays at its dragged offset when this is called.
                    onDismiss()
                } else {
                    snapBack()
                }
                true
            }
            else -> false
        }
    }

    private fun updateScrim() {
        // Height is floored at 1, so an unmeasured card never passes zero to scrimAlpha.
        scrim.alpha = SlideToDismiss.scrimAlpha(card.translationY, card.height.coerceAtLeast(1))
    }

    private fun snapBack() {
        // Animates to 0 rather than to restTranslationY and restores the scrim only when the
        // animation ends. A new drag cancels the animation in beginDrag, leaving the scrim at its
        // last alpha until updateScrim runs.
        card.animate()
            .translationY(0f)
            .setDuration(SlideToDismiss.SETTLE_MS)
            .withEndAction { scrim.alpha = 1f }
            .start()
    }
}
