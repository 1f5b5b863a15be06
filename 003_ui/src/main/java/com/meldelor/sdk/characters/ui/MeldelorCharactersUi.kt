/*
 * Builds CharacterCardView instances: one overload returns an unbound view, the other binds a
 * display first. The parent only supplies the context; the view is not added to it. It also builds
 * the chat screen for a chat session, drawn from the session's state while attached.
 */
package com.meldelor.sdk.characters.ui

import android.content.Context
import android.view.ViewGroup
import com.meldelor.sdk.characters.CharacterCardDisplay
import com.meldelor.sdk.characters.chat.ChatSessionViewModel

/**
 * Stateless View factories for the character card, usable outside the swipe deck.
 */
object MeldelorCharactersUi {

    @JvmStatic
    fun createCardView(context: Context): CharacterCardView =
        CharacterCardView(context)

    @JvmStatic
    fun createCardView(parent: ViewGroup, display: CharacterCardDisplay): CharacterCardView {
        val view = CharacterCardView(parent.context)
        view.bind(display)
        return view
    }

    @JvmStatic
    fun createChatView(context: Context, session: ChatSessionViewModel): ChatScreenView =
        ChatScreenView(context, session, session::observe)
}
