/*
 * Builds a report form from a reason list and sends each tap as an intent instead of changing its
 * own state. Nothing on screen changes until the caller passes a new ChatReportFormState to
 * render. The constructor inflates the layout, adds one row per reason in list order and installs
 * an insets listener. onAttachedToWindow then asks for insets, so the bottom padding is set once
 * the sheet has a window.
 */
package com.meldelor.sdk.characters.ui

import android.content.Context
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.meldelor.sdk.characters.chat.ChatReportFailure
import com.meldelor.sdk.characters.chat.ChatReportFormState
import com.meldelor.sdk.characters.chat.ChatReportIntents
import com.meldelor.sdk.characters.chat.ChatReportReason

/**
 * Report sheet: one selectable row per reason, a length-limited detail field and a Submit button. User actions go
 * to [ChatReportIntents]; the selection, submitting and error state is drawn from [ChatReportFormState] in [render].
 */
internal class ChatReportSheetView(
    context: Context,
    reasons: List<ChatReportReason>,
    maxDetailLength: Int,
    intents: ChatReportIntents,
) : LinearLayout(context) {

  /**
   * Keeps each reason beside its row, so render can mark the selected one by equality without
   * looking rows up again.
   */
  private val reasonRows: List<Pair<ChatReportReason, View>>
  private val detail: EditText
  private val error: TextView
  private val submit: TextView

  init {
    orientation = VERTICAL
    setBackgroundResource(R.drawable.meldelor_characters_sheet_bg)
    LayoutInflater.from(context).inflate(R.layout.meldelor_characters_report_sheet, this, true)
    detail = findViewById(R.id.meldelor_characters_report_detail)
    error = findViewById(R.id.meldelor_characters_report_error)
    submit = findViewById(R.id.meldelor_characters_report_submit)
    // The filter stops typing or pasting past maxDetailLength characters, so submit gets at most
    // that many.
    detail.filters = arrayOf(InputFilter.LengthFilter(maxDetailLength))

    val rows = findViewById<LinearLayout>(R.id.meldelor_characters_report_reasons)
    reasonRows = reasons.map { reason ->
      val row = LayoutInflater.from(context).inflate(
          R.layout.meldelor_characters_report_reason, rows, false)
      row.findViewById<TextView>(R.id.meldelor_characters_report_reason_label).setText(reason.labelOf())
      row.setOnClickListener { intents.selectReason(reason) }
      rows.addView(row)
      reason to row
    }
    // An empty field submits an empty string, never null.
    submit.setOnClickListener { intents.submit(detail.text?.toString().orEmpty()) }
    // Under edge-to-edge the sheet window draws behind the nav/tab bar and the keypad; pad the root for
    // the larger inset so Submit never sits under the gesture area.
    installInsetHandling()
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    // Requests a fresh inset pass now that a window exists, so the listener installed in init runs
    // for this window.
    ViewCompat.requestApplyInsets(this)
  }

  private fun installInsetHandling() {
    ViewCompat.setOnApplyWindowInsetsListener(this) { view, insets ->
      val nav = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
      val ime = insets.getInsets(WindowInsetsCompat.Type.ime())
      // Bottom padding is replaced, not added to, so repeated passes don't pile up. For example, a
      // 48px nav bar with the keypad closed gives 48, and an 800px keypad gives 800. The insets
      // are returned unconsumed, so child views still see them.
      view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, maxOf(nav.bottom, ime.bottom))
      insets
    }
  }

  fun render(state: ChatReportFormState) {
    reasonRows.forEach { (reason, row) ->
      row.isSelected = reason == state.selectedReason
      // A disabled row ignores taps, so the reason can't change while a submission is running.
      // Disabling Submit below likewise blocks a second submit.
      row.isEnabled = !state.submitting
    }
    detail.isEnabled = !state.submitting
    submit.isEnabled = !state.submitting
    submit.setText(
        if (state.submitting) R.string.meldelor_characters_report_submitting
        else R.string.meldelor_characters_report_submit)
    val message = state.error?.messageOf()
    error.visibility = if (message != null) VISIBLE else GONE
    // Text is set only when there is a message; with no error the view is just hidden and keeps
    // its old text.
    if (message != null) error.setText(message)
  }

  private companion object {
    /**
     * Maps each reason to a string resource id; the when has no else branch, so a new enum value
     * won't compile until it gets a label.
     */
    fun ChatReportReason.labelOf(): Int = when (this) {
      ChatReportReason.SEXUAL -> R.string.meldelor_characters_report_reason_sexual
      ChatReportReason.VIOLENCE -> R.string.meldelor_characters_report_reason_violence
      ChatReportReason.HATE -> R.string.meldelor_characters_report_reason_hate
      ChatReportReason.MINOR -> R.string.meldelor_characters_report_reason_minor
      ChatReportReason.SCAM -> R.string.meldelor_characters_report_reason_scam
      ChatReportReason.OTHER -> R.string.meldelor_characters_report_reason_other
    }

    fun ChatReportFailure.messageOf(): Int = when (this) {
      ChatReportFailure.FAILED -> R.string.meldelor_characters_report_failed
      ChatReportFailure.UNKNOWN_ROOM -> R.string.meldelor_characters_report_unknown_room
    }
  }
}
