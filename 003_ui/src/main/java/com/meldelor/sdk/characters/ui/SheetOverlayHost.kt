/*
 * Shows a full-screen sheet, which draws its own scrim, in a transparent undimmed full-screen
 * dialog above whatever is on screen (the profile dialog included). The dialog is linked to the
 * sheet, so the sheet's exit animation can finish it through overlayDialog, and back goes to the
 * sheet's own dismiss.
 */
package com.meldelor.sdk.characters.ui

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import java.util.WeakHashMap

internal object SheetOverlayHost {

    fun show(context: Context, sheet: View) {
        val dialog = Dialog(context, android.R.style.Theme_Translucent_NoTitleBar)
        dialog.setContentView(sheet, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        dialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }
        dialog.setCancelable(false)
        dialog.setOnKeyListener { _, keyCode, event ->
            if (keyCode != KeyEvent.KEYCODE_BACK || event.action != KeyEvent.ACTION_UP) return@setOnKeyListener false
            when (sheet) {
                is BottomSheetOverlayView -> sheet.dismiss()
                is CharacterConnectionSheetView -> sheet.dismiss()
                else -> dialog.dismiss()
            }
            true
        }
        overlayDialogs[sheet] = dialog
        dialog.show()
    }
}

/** Each shown sheet's dialog; weak, so a dropped sheet frees its entry. */
private val overlayDialogs = WeakHashMap<View, Dialog>()

/** The dialog [SheetOverlayHost] showed [sheet] in, if any. */
internal fun overlayDialog(sheet: View): Dialog? = overlayDialogs[sheet]

internal fun clearOverlayDialog(sheet: View) {
    overlayDialogs.remove(sheet)
}
