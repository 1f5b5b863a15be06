/*
 * Hosts a bottom-docked card over a full-screen scrim; instances are built only through wrap. On
 * attach, it applies the card's insets and plays the entry animation. After the next layout pass,
 * it also attaches a drag-to-dismiss controller anchored on the card's handle. The controller is
 * stored against this view, so the touch overrides can route events to it and detach can remove
 * it. Dismissal plays the exit animation, then runs onDismissed followed by the caller's onEnd.
 */
package com.meldelor.sdk.characters.ui

import android.content.Context
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import androidx.core.view.OneShotPreDrawListener

/**
 * Full-screen host for a bottom-docked sheet card with a scrim.
 */
internal class BottomSheetOverlayView private constructor(
    context: Context,
    val card: View,
    private val dismissOnScrim: Boolean,
    private val onDismissed: Runnable?,
) : FrameLayout(context) {

    /**
     * The scrim fills the whole overlay behind the card.
     */
    private val scrim = View(context).apply {
        setBackgroundColor(
            ContextCompat.getColor(context, R.color.meldelor_characters_sheet_scrim),
        )
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
    }

    init {
        // The scrim is added before the card, so it lies below the card in drawing and touch
        // order.
        addView(scrim)
        addView(
            card,
            LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM,
            ),
        )
        if (dismissOnScrim) {
            scrim.setOnClickListener { dismiss() }
        }
        SheetOverlayInsets.installCardBottomInset(card)
    }

    /**
     * onDismissed runs on every dismissal, whether it comes from the scrim, a drag or the caller,
     * and always before onEnd.
     */
    fun dismiss(onEnd: Runnable = Runnable { }) {
        SheetChrome.animateOut(this, scrim, card, overlayDialog(this)) {
            onDismissed?.run()
            onEnd.run()
        }
    }

    /**
     * The stored drag controller gets first claim on the gesture; the normal frame-layout handling
     * runs only if it declines.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean =
        dispatchSheetDragIntercept(ev) || super.onInterceptTouchEvent(ev)

    override fun onTouchEvent(ev: MotionEvent): Boolean =
        dispatchSheetDragTouch(ev) || super.onTouchEvent(ev)

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        SheetOverlayInsets.requestWhenAttached(card)
        SheetChrome.animateIn(scrim, card)
        // Prefers the drag-handle id and falls back to the plain handle id; with neither present,
        // no drag-to-dismiss is attached.
        val handle = card.findViewById<View>(R.id.meldelor_characters_sheet_drag_handle)
            ?: card.findViewById<View>(R.id.meldelor_characters_sheet_handle)
        if (handle != null) {
            // Deferred to the next pre-draw, so handle.bottom is a measured value and not 0.
            OneShotPreDrawListener.add(card) {
                val handleBottom = handle.bottom
                val scroll = findSheetScrollPullTarget(card)
                val drag = SheetBottomDragDismiss(
                    host = this,
                    card = card,
                    scrim = scrim,
                    dragHandle = handle,
                    dragZoneBottomPx = handleBottom,
                    listPullDismiss = null,
                    scrollPullDismiss = scroll,
                    onDismiss = { dismiss() },
                )
                drag.attach()
                storeSheetDrag(this@BottomSheetOverlayView, drag)
            }
        }
    }

    /**
     * Removes the drag controller and overlay-dialog link for this view before the framework
     * detaches it.
     */
    override fun onDetachedFromWindow() {
        takeSheetDrag(this)?.detach()
        clearOverlayDialog(this)
        super.onDetachedFromWindow()
    }

    companion object {
        fun wrap(
            context: Context,
            card: View,
            dismissOnScrim: Boolean,
            onDismissed: Runnable?,
        ): BottomSheetOverlayView =
            BottomSheetOverlayView(context, card, dismissOnScrim, onDismissed)
    }
}
