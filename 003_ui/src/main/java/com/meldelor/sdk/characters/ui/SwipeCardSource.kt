/*
 * Gives the card count and builds a card view for each position in 0 until count.
 */
package com.meldelor.sdk.characters.ui

import android.view.View
import android.view.ViewGroup

/** Supplies the card views shown by [SwipeCardDeckView]. */
interface SwipeCardSource {

    val count: Int

    /** Create the card view for the item at [position]. */
    fun createCard(parent: ViewGroup, position: Int): View
}
