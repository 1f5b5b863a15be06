/*
 * Connects a host FrameLayout's touch dispatch to the sheet drag-dismiss and finds a scroll view
 * to use for pull-to-dismiss. Both dispatch helpers look up the controller through peekSheetDrag
 * and return false when there is none, so hosts can call them unconditionally.
 */
@file:JvmName("SheetBottomDragDismissKt")

package com.meldelor.sdk.characters.ui

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ScrollView
import androidx.core.widget.NestedScrollView
import java.util.WeakHashMap

/**
 * Forwards an intercepted touch to the bottom-sheet drag-dismiss, if one is installed.
 *
 * Used by a parent host to drive the sheet gesture before its children get a chance
 * to claim the touch.
 */
internal fun FrameLayout.dispatchSheetDragIntercept(ev: MotionEvent): Boolean =
    peekSheetDrag(this)?.onInterceptTouchEvent(ev) ?: false

/** Forwards a touch to the bottom-sheet drag-dismiss, if one is installed. */
internal fun FrameLayout.dispatchSheetDragTouch(ev: MotionEvent): Boolean =
    peekSheetDrag(this)?.onTouchEvent(ev) ?: false

/** Finds the first ScrollView or NestedScrollView in [root]'s hierarchy, depth-first. */
internal fun findSheetScrollPullTarget(root: View): View? {
    // Tests the node itself first, so a root scroll view is returned without looking at its
    // children; RecyclerView is not matched.
    if (root is ScrollView || root is NestedScrollView) return root
    if (root is ViewGroup) {
        for (i in 0 until root.childCount) {
            // Pre-order search in child index order: a match in an earlier child wins over any
            // match in later siblings.
            findSheetScrollPullTarget(root.getChildAt(i))?.let { return it }
        }
    }
    return null
}

/** Drag-dismiss controllers stored against their host views; weak, so a dropped host frees its entry. */
private val sheetDrags = WeakHashMap<View, SheetBottomDragDismiss>()

/** Stores [drag] against [host], replacing any earlier one. */
internal fun storeSheetDrag(host: View, drag: SheetBottomDragDismiss) {
    sheetDrags[host] = drag
}

/** Removes and returns the controller stored against [host]. */
internal fun takeSheetDrag(host: View): SheetBottomDragDismiss? = sheetDrags.remove(host)

/** The controller stored against [host], left in place. */
internal fun peekSheetDrag(host: View): SheetBottomDragDismiss? = sheetDrags[host]
