/*
 * Registers the characters UI module with MeldelorModuleRegistrar during androidx.startup and
 * returns the resulting module handle. Once registered, the character-list and drama-list chat
 * cards get their view factories in the global card registry.
 */
package com.meldelor.sdk.characters.ui.startup

import android.content.Context
import androidx.startup.Initializer
import com.meldelor.sdk.characters.chat.WIRE_CARD_CHARACTER_LIST
import com.meldelor.sdk.characters.chat.WIRE_CARD_DRAMA_LIST
import com.meldelor.sdk.characters.ui.CharacterListCardFactory
import com.meldelor.sdk.characters.ui.DramaListCardFactory
import com.meldelor.sdk.core.MeldelorModules
import com.meldelor.sdk.core.card.CardRendererRegistry
import com.meldelor.sdk.characters.startup.MeldelorCharactersInitializer
import com.meldelor.sdk.core.startup.MeldelorModuleHandle
import com.meldelor.sdk.core.startup.MeldelorModuleRegistrar

class MeldelorCharactersUiInitializer : Initializer<MeldelorModuleHandle> {

    override fun create(context: Context): MeldelorModuleHandle =
        MeldelorModuleRegistrar.register(
            MeldelorModules.CHARACTERS_UI,
            "0.9.6",
            context,
        ) {
            CardRendererRegistry.global.registerView(WIRE_CARD_CHARACTER_LIST, CharacterListCardFactory(it))
            CardRendererRegistry.global.registerView(WIRE_CARD_DRAMA_LIST, DramaListCardFactory(it))
        }

    /**
     * androidx.startup runs MeldelorCharactersInitializer first, so its registration completes
     * before this one.
     */
    override fun dependencies(): List<Class<out Initializer<*>>> =
        listOf(MeldelorCharactersInitializer::class.java)
}
