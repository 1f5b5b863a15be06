/*
 * Creates an Android view for a card type and binds each card's data onto it.
 */
package com.meldelor.sdk.core.card

import android.view.View
import android.view.ViewGroup

interface CardViewFactory {

    fun onCreateView(parent: ViewGroup): View

    fun onBind(view: View, card: CardEnvelope)
}
