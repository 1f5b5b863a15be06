/*
 * Wraps a ChatReportSheetView in a bottom-sheet overlay, feeds it each session state and shows the
 * overlay through SheetOverlayHost. When a state carries a completion, the overlay is dismissed
 * and the matching toast is shown from the dismiss callback.
 */
package com.meldelor.sdk.characters.ui

import android.content.Context
import android.widget.Toast
import com.meldelor.sdk.characters.chat.ChatReportCompletion
import com.meldelor.sdk.characters.chat.ChatReportSession

/**
 * Opens the report bottom sheet for a [ChatReportSession].
 */
object MeldelorReportSheet {

    @JvmStatic
    fun open(context: Context, session: ChatReportSession?): Boolean {
        session ?: return false
        val contentView = ChatReportSheetView(
            context,
            session.reasons,
            session.maxDetailLength,
            session
        )

        // Declared before the overlay so the overlay's dismiss callback can close a subscription
        // that is created only after the overlay exists.
        var subscription: AutoCloseable? = null
        val overlay = BottomSheetOverlayView.wrap(context, contentView, true) {
            subscription?.close()
        }
        val sub = session.observe { state ->
            contentView.render(state)
            state.completion?.let { completion ->
                overlay.dismiss {
                    Toast.makeText(
                        context,
                        completion.toastRes(),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
        subscription = sub

        SheetOverlayHost.show(context, overlay)
        return true
    }

    /**
     * The when is exhaustive, so any new completion value must be given a string here.
     */
    private fun ChatReportCompletion.toastRes(): Int = when (this) {
        ChatReportCompletion.SUBMITTED ->
            R.string.meldelor_characters_report_success
        ChatReportCompletion.ALREADY_REPORTED ->
            R.string.meldelor_characters_report_duplicate
    }
}
