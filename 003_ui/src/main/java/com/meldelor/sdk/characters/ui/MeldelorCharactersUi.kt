/*
 * Builds CharacterCardView instances: one overload returns an unbound view, the other binds a
 * display first. The parent only supplies the context; the view is not added to it.
 */
package com.meldelor.sdk.characters.ui

import android.content.Context
import android.view.ViewGroup
import com.meldelor.sdk.characters.CharacterCardDisplay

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
}
