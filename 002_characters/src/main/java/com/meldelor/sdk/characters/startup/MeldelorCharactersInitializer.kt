/*
 * Runs once at process start through androidx.startup and returns the registrar's module handle,
 * which other initializers can depend on.
 */
package com.meldelor.sdk.characters.startup

import android.content.Context
import androidx.startup.Initializer
import com.meldelor.sdk.characters.MeldelorCharacters
import com.meldelor.sdk.core.MeldelorModules
import com.meldelor.sdk.core.startup.MeldelorCoreInitializer
import com.meldelor.sdk.core.startup.MeldelorModuleHandle
import com.meldelor.sdk.core.startup.MeldelorModuleRegistrar

/**
 * `androidx.startup` auto-init for `characters`. Registers the module with the
 * core registrar and installs [MeldelorCharacters] with its default settings,
 * after [MeldelorCoreInitializer] has run.
 */
class MeldelorCharactersInitializer : Initializer<MeldelorModuleHandle> {

    override fun create(context: Context): MeldelorModuleHandle =
        MeldelorModuleRegistrar.register(MeldelorModules.CHARACTERS, "0.9.6", context) {
            // Installation is handed to the registrar as a lambda, so the registrar decides when
            // it runs.
            MeldelorCharacters.install()
        }

    /**
     * androidx.startup finishes MeldelorCoreInitializer before calling create here.
     */
    override fun dependencies(): List<Class<out Initializer<*>>> =
        listOf(MeldelorCoreInitializer::class.java)
}
