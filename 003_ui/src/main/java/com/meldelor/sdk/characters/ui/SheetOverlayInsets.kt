/*
 * Keeps a sheet card's content above the navigation bar and the keyboard: the card's bottom
 * padding is its own padding plus the larger of the two insets, replaced (not added to) on every
 * inset pass.
 */
package com.meldelor.sdk.characters.ui

import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import java.util.WeakHashMap

internal object SheetOverlayInsets {
    /** Each card's own bottom padding, read once before any inset is applied. */
    private val basePadding = WeakHashMap<View, Int>()

    fun installCardBottomInset(card: View) {
        basePadding.getOrPut(card) { card.paddingBottom }
        ViewCompat.setOnApplyWindowInsetsListener(card) { view, insets ->
            val nav = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
            val ime = insets.getInsets(WindowInsetsCompat.Type.ime())
            val base = basePadding[view] ?: 0
            view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, base + maxOf(nav.bottom, ime.bottom))
            insets
        }
    }

    /** Asks for an inset pass now, or once [card] is attached. */
    fun requestWhenAttached(card: View) {
        if (card.isAttachedToWindow) {
            ViewCompat.requestApplyInsets(card)
            return
        }
        card.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                v.removeOnAttachStateChangeListener(this)
                ViewCompat.requestApplyInsets(v)
            }

            override fun onViewDetachedFromWindow(v: View) = Unit
        })
    }
}
