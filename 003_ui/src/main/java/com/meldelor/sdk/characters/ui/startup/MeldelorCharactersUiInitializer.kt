/*
 * Registers the characters UI module with MeldelorModuleRegistrar during androidx.startup and
 * returns the resulting module handle.
 */
package com.meldelor.sdk.characters.ui.startup

import android.content.Context
import androidx.startup.Initializer
import com.meldelor.sdk.characters.startup.MeldelorCharactersInitializer
import com.meldelor.sdk.core.startup.MeldelorModuleHandle
import com.meldelor.sdk.core.startup.MeldelorModuleRegistrar

class MeldelorCharactersUiInitializer : Initializer<MeldelorModuleHandle> {

    override fun create(context: Context): MeldelorModuleHandle =
        MeldelorModuleRegistrar.register(
            "meldelor-characters-ui",
            "0.9.6",
            context,
        )

    /**
     * androidx.startup runs MeldelorCharactersInitializer first, so its registration completes
     * before this one.
     */
    override fun dependencies(): List<Class<out Initializer<*>>> =
        listOf(MeldelorCharactersInitializer::class.java)
}
