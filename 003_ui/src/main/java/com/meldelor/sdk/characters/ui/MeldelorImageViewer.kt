/*
 * Shows chat gallery images in a full-screen transparent dialog. It returns false when there are
 * no items or no image loader is registered. The view scrolls to the requested index before the
 * dialog shows and plays its opening animation from origin after show. The view closes the dialog
 * through its callback, and back presses go to that same dismiss path.
 */
package com.meldelor.sdk.characters.ui

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import com.meldelor.sdk.characters.chat.ChatImageGalleryItem
import com.meldelor.sdk.core.image.MeldelorImages

/**
 * Opens the full-screen chat image viewer over [context].
 */
object MeldelorImageViewer {

    @JvmStatic
    @JvmOverloads
    fun open(
        context: Context,
        items: List<ChatImageGalleryItem>,
        initialIndex: Int,
        origin: Rect? = null,
        rectProvider: ((String) -> Rect?)? = null
    ): Boolean {
        if (items.isEmpty()) return false
        // Without an image loader nothing can be displayed.
        MeldelorImages.loader ?: return false

        val dialog = ViewerDialog(context)
        val view = ImageViewerView(context, items, rectProvider) {
            if (dialog.isShowing) dialog.dismiss()
        }
        view.scrollToInitial(initialIndex)

        dialog.setContentView(
            view,
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
        dialog.window?.let { configureWindow(it) }

        // Back is routed to the viewer's own dismiss.
        dialog.onBack[0] = view::dismiss

        dialog.show()
        // Runs after show, once the view is in the dialog's window; a null origin is passed to the
        // view unchanged.
        view.playOpen(origin)
        return true
    }

    private fun configureWindow(window: Window) {
        // The transparent background and zero dim leave the viewer view as the only thing drawn
        // over the screen beneath.
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        window.setDimAmount(0f)
    }

    private class ViewerDialog(context: Context) : Dialog(context, R.style.meldelor_characters_ImageViewerDialog) {

        /**
         * Same one-slot back hook as the profile dialog: while the slot is empty, back uses the
         * dialog's default handling.
         */
        val onBack: Array<(() -> Unit)?> = arrayOfNulls(1)

        override fun onBackPressed() {
            val action = onBack[0]
            if (action != null) action() else super.onBackPressed()
        }
    }
}
