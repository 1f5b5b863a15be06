/*
 * A self-contained connection sheet that inflates its own scrim, card and buttons. It renders a
 * ConnectionSheetDisplay and reports analytics, then forwards each choice to the intents once the
 * exit animation ends. show creates the sheet, renders it, then hands it to SheetOverlayHost. On
 * attach, the sheet plays its entry animation and wires a drag-to-dismiss controller that is
 * stored against the view. On detach, it removes that controller and clears the overlay dialog
 * link.
 */
package com.meldelor.sdk.characters.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.meldelor.sdk.characters.chat.CharacterAnalytics
import com.meldelor.sdk.characters.chat.ConnectionSheetDisplay
import com.meldelor.sdk.characters.chat.ConnectionSheetIntents

/**
 * Sheet whose actions are forwarded to [ConnectionSheetIntents]; the host
 * wires those to its own UI/navigation.
 */
class CharacterConnectionSheetView @JvmOverloads constructor(
    context: Context,
    private val intents: ConnectionSheetIntents? = null,
) : FrameLayout(context) {

    private val scrim: View
    private val card: LinearLayout
    private val dragZone: View
    private val avatarImage: ImageView
    private val avatarInitial: TextView
    private val name: TextView
    private val hotspot: TextView
    private val chatNow: TextView
    private val keepWatching: TextView

    init {
        LayoutInflater.from(context).inflate(R.layout.meldelor_characters_connection_sheet, this, true)
        scrim = findViewById(R.id.meldelor_characters_sheet_scrim)
        card = findViewById(R.id.meldelor_characters_sheet_card)
        dragZone = findViewById(R.id.meldelor_characters_sheet_drag_handle)
        avatarImage = findViewById(R.id.meldelor_characters_sheet_avatar_image)
        avatarInitial = findViewById(R.id.meldelor_characters_sheet_avatar_initial)
        name = findViewById(R.id.meldelor_characters_sheet_name)
        hotspot = findViewById(R.id.meldelor_characters_sheet_hotspot)
        chatNow = findViewById(R.id.meldelor_characters_sheet_chat_now)
        keepWatching = findViewById(R.id.meldelor_characters_sheet_keep_watching)

        // These listeners only dismiss; render replaces them with ones that also log analytics.
        scrim.setOnClickListener { dismiss() }
        keepWatching.setOnClickListener { dismiss() }
        SheetOverlayInsets.installCardBottomInset(card)
    }

    /** Bind a payload to the sheet's slots. */
    fun render(display: ConnectionSheetDisplay) {
        bindCircleAvatar(
            image = avatarImage,
            initial = avatarInitial,
            url = display.avatarUrl,
            initialText = display.avatarInitial,
            sizeDp = AVATAR_DP,
        )
        name.text = display.name
        hotspot.text = display.hotspotText
        // Each handler logs its event first and calls the intent only after the exit animation
        // finishes. A null intents object makes the action a no-op beyond closing.
        chatNow.setOnClickListener {
            CharacterAnalytics.connectionSheetChatNow(display)
            animateOut { intents?.chatNow(display) }
        }
        keepWatching.setOnClickListener {
            CharacterAnalytics.connectionSheetKeepWatching(display)
            animateOut { intents?.keepWatching() }
        }
        // A scrim tap is reported to both analytics and intents as keep watching.
        scrim.setOnClickListener {
            CharacterAnalytics.connectionSheetKeepWatching(display)
            animateOut { intents?.keepWatching() }
        }
        // Logged on every render call, including the one show makes before the sheet is added to
        // the overlay host.
        CharacterAnalytics.connectionSheetShown(display)
    }

    /** Dismiss the sheet. */
    fun dismiss() {
        // Drag and scrim-less dismissals end in keepWatching on the intents, without the analytics
        // event the buttons log.
        animateOut { intents?.keepWatching() }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean =
        dispatchSheetDragIntercept(ev) || super.onInterceptTouchEvent(ev)

    override fun onTouchEvent(ev: MotionEvent): Boolean =
        dispatchSheetDragTouch(ev) || super.onTouchEvent(ev)

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        SheetOverlayInsets.requestWhenAttached(card)
        SheetChrome.animateIn(scrim, card)
        // If layout has not placed the chat button yet, its top is 0 and a 220 dp fallback is
        // used, for example 660 px at density 3.0.
        val closedPx = chatNow.top.takeIf { it > 0 } ?: (220 * resources.displayMetrics.density).toInt()
        val drag = SheetBottomDragDismiss(
            host = this,
            card = card,
            scrim = scrim,
            dragHandle = dragZone,
            dragZoneBottomPx = closedPx,
            listPullDismiss = null,
            scrollPullDismiss = null,
            onDismiss = { dismiss() },
        )
        drag.attach()
        storeSheetDrag(this, drag)
    }

    override fun onDetachedFromWindow() {
        takeSheetDrag(this)?.detach()
        clearOverlayDialog(this)
        super.onDetachedFromWindow()
    }

    /**
     * Passes the overlay dialog registered for this view, so the exit animation can finish it.
     */
    private fun animateOut(onEnd: () -> Unit) {
        SheetChrome.animateOut(this, scrim, card, overlayDialog = overlayDialog(this)) { onEnd() }
    }

    companion object {
        /**
         * Passed as sizeDp, but the avatar binder always loads at its 120 dp bucket.
         */
        const val AVATAR_DP = 72

        /** Creates, renders and shows a sheet through [SheetOverlayHost]. */
        @JvmStatic
        fun show(
            context: Context,
            intents: ConnectionSheetIntents?,
            display: ConnectionSheetDisplay,
        ): CharacterConnectionSheetView {
            // The sheet is rendered before it is shown, so its slots and handlers are set before
            // it is attached.
            val sheet = CharacterConnectionSheetView(context, intents)
            sheet.render(display)
            SheetOverlayHost.show(context, sheet)
            return sheet
        }
    }
}
