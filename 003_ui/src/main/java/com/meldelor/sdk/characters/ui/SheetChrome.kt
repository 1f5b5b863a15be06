/*
 * Runs the paired show and hide animations for a bottom sheet built from a scrim and a card.
 * animateIn fades the scrim in at once, but waits for the card's next pre-draw, when its height is
 * measured, to place it a full height below and slide it up. animateOut reverses both and, only
 * when the card's slide ends, detaches the sheet and runs the callbacks; card.isEnabled guards
 * against running it twice.
 */
package com.meldelor.sdk.characters.ui

import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import androidx.core.view.OneShotPreDrawListener
import kotlin.jvm.JvmOverloads

/**
 * Shared enter/exit animation for bottom sheets: the scrim fades in/out and the card
 * slides up/down.
 */
object SheetChrome {

    /**
     * Entry runs a little longer than exit; within each direction the scrim and the card share one
     * duration.
     */
    private const val IN_MS = 240L
    private const val OUT_MS = 200L

    /** Fade the scrim in and slide the card up from below. */
    fun animateIn(scrim: View, card: View) {
        scrim.alpha = 0f
        scrim.animate().alpha(1f).setDuration(IN_MS).start()
        // Setting the offset before the first draw keeps the card from flashing at its final
        // position.
        OneShotPreDrawListener.add(card) {
            card.translationY = card.height.toFloat()
            card.animate().translationY(0f).setDuration(IN_MS).setInterpolator(DecelerateInterpolator()).start()
        }
    }

    /**
     * Fade the scrim out, slide the card down, then remove [sheet] from its parent,
     * dismiss [overlayDialog] if it is showing, and run [onEnd].
     *
     * The card is disabled while animating out, so a repeated call is a no-op.
     */
    @JvmOverloads
    fun animateOut(
        sheet: ViewGroup,
        scrim: View,
        card: View,
        overlayDialog: Dialog? = null,
        onEnd: Runnable,
    ) {
        // The card is never re-enabled here, so another animateOut on the same card needs
        // isEnabled set back elsewhere.
        if (!card.isEnabled) return
        card.isEnabled = false
        scrim.animate().alpha(0f).setDuration(OUT_MS).start()
        card.animate()
            .translationY(card.height.toFloat())
            .setDuration(OUT_MS)
            .setInterpolator(AccelerateInterpolator())
            .withEndAction {
                // Cleanup hangs only on the card's end action; the scrim shares OUT_MS, so both
                // finish together. A sheet that is already detached is skipped.
                sheet.parent?.let { it as? ViewGroup }?.removeView(sheet)
                // The dialog is dismissed only if it is still showing, before onEnd runs.
                overlayDialog?.takeIf { it.isShowing }?.dismiss()
                onEnd.run()
            }.start()
    }
}
