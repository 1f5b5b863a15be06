/*
 * Registers the catalog module with AndroidX App Startup, installing MeldelorCatalog through
 * MeldelorModuleRegistrar under its module name and version.
 */
package com.meldelor.sdk.catalog.startup

import android.content.Context
import androidx.startup.Initializer
import com.meldelor.sdk.catalog.MeldelorCatalog
import com.meldelor.sdk.core.MeldelorModules
import com.meldelor.sdk.core.startup.MeldelorCoreInitializer
import com.meldelor.sdk.core.startup.MeldelorModuleHandle
import com.meldelor.sdk.core.startup.MeldelorModuleRegistrar

class MeldelorCatalogInitializer : Initializer<MeldelorModuleHandle> {
    override fun create(context: Context): MeldelorModuleHandle =
        MeldelorModuleRegistrar.register(MeldelorModules.CATALOG, "0.9.6", context) { MeldelorCatalog.install() }

    /**
     * Listing the core initializer makes App Startup run it before create here.
     */
    override fun dependencies(): List<Class<out Initializer<*>>> = listOf(MeldelorCoreInitializer::class.java)
}
