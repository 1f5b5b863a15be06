/*
 * The chat screen: the timeline, the quick-menu bar and a composer (text and send), drawn from
 * ChatScreenState and sending every action to the chat's ChatComposerIntents. What is on screen
 * counts as read, so each newly shown last item advances the read marker.
 */
package com.meldelor.sdk.characters.ui

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.meldelor.sdk.characters.chat.ChatComposerIntents
import com.meldelor.sdk.characters.chat.ChatScreenState

class ChatScreenView internal constructor(
    context: Context,
    private val intents: ChatComposerIntents,
    private val observe: ((ChatScreenState) -> Unit) -> AutoCloseable,
) : LinearLayout(context) {
    private val title: TextView
    private val timeline: RecyclerView
    private val adapter = ChatTimelineAdapter(intents)
    private val quickMenu: QuickMenuBar
    private val composer: EditText
    private val send: TextView
    private var subscription: AutoCloseable? = null
    private var lastReadOrder = Long.MIN_VALUE

    init {
        orientation = VERTICAL
        LayoutInflater.from(context).inflate(R.layout.meldelor_characters_chat_screen, this, true)
        title = findViewById(R.id.meldelor_characters_chat_title)
        timeline = findViewById(R.id.meldelor_characters_chat_timeline)
        quickMenu = findViewById(R.id.meldelor_characters_chat_quick_menu)
        composer = findViewById(R.id.meldelor_characters_chat_composer)
        send = findViewById(R.id.meldelor_characters_chat_send)
        timeline.layoutManager = LinearLayoutManager(context).apply { stackFromEnd = true }
        timeline.adapter = adapter
        composer.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) = intents.composerTextChanged(s?.toString().orEmpty())
        })
        send.setOnClickListener {
            val text = composer.text?.toString().orEmpty()
            if (text.isBlank()) return@setOnClickListener
            intents.send(text)
            composer.setText("")
        }
    }

    fun render(state: ChatScreenState) {
        title.text = state.title
        adapter.submitList(state.items) { if (state.items.isNotEmpty()) timeline.scrollToPosition(state.items.lastIndex) }
        quickMenu.render(state.quickMenu, intents)
        composer.visibility = if (state.composerVisible) VISIBLE else GONE
        send.visibility = composer.visibility
        composer.isEnabled = state.composerEnabled
        send.isEnabled = state.composerEnabled
        if (composer.text.isNullOrEmpty() && state.draftText.isNotEmpty()) composer.setText(state.draftText)
        val last = state.items.lastOrNull()?.streamOrder
        if (last != null && last > lastReadOrder) {
            lastReadOrder = last
            intents.markReadTo(last)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        subscription = observe { render(it) }
    }

    override fun onDetachedFromWindow() {
        subscription?.close()
        subscription = null
        super.onDetachedFromWindow()
    }
}
