/*
 * Shows a character's detail page in a full-screen dialog tied to a view model. The page renders
 * each state the model emits, and reaction failures appear as short toasts. Both subscriptions
 * last until the dialog is dismissed. The page closes the dialog through its callback, and back
 * presses go to the page's dismiss animation.
 */
package com.meldelor.sdk.characters.ui

import android.app.Dialog
import android.content.Context
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Toast
import androidx.core.view.WindowCompat
import com.meldelor.sdk.characters.CharacterDetailViewModel
import com.meldelor.sdk.characters.CharacterReactionFailure

object MeldelorCharacterProfile {

    @JvmStatic
    fun open(
        context: Context,
        viewModel: CharacterDetailViewModel?
    ): Boolean {
        // A null model opens nothing and returns false; true means the dialog was shown.
        viewModel ?: return false

        val dialog = DetailDialog(context)
        // The isShowing check skips dismiss when the dialog is already closed.
        val view = CharacterDetailView(context, viewModel) {
            if (dialog.isShowing) dialog.dismiss()
        }
        // Back runs the page's dismiss animation instead of closing the dialog directly.
        dialog.onBack[0] = view::animateDismiss
        dialog.setContentView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        dialog.setCanceledOnTouchOutside(false)
        dialog.window?.let { configureWindow(it) }

        val stateSub = viewModel.observe { view.render(it) }
        val failureSub = viewModel.observeReactionFailures {
            showFailure(context, it)
        }
        // Closing both subscriptions here stops renders and toasts once the dialog is gone,
        // however it was dismissed.
        dialog.setOnDismissListener {
            stateSub.close()
            failureSub.close()
        }

        dialog.show()
        return true
    }

    private fun configureWindow(window: Window) {
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        // The page then lays out under the system bars instead of being inset by the window.
        WindowCompat.setDecorFitsSystemWindows(window, false)
    }

    private fun showFailure(
        context: Context,
        failure: CharacterReactionFailure
    ) {
        val messageRes = when (failure) {
            CharacterReactionFailure.LIKE -> R.string.meldelor_characters_detail_like_failed
            CharacterReactionFailure.FAVORITE -> R.string.meldelor_characters_detail_favorite_failed
        }
        Toast.makeText(context, messageRes, Toast.LENGTH_SHORT).show()
    }

    private class DetailDialog(
        context: Context
    ) : Dialog(context, R.style.meldelor_characters_CharacterDetailDialog) {

        /**
         * A one-slot array holds the back hook so it can be set after the dialog is built. While
         * the slot is empty, back falls through to the default dialog behavior.
         */
        val onBack: Array<(() -> Unit)?> = arrayOfNulls(1)

        override fun onBackPressed() {
            val hook = onBack[0]
            if (hook != null) hook() else super.onBackPressed()
        }
    }
}
