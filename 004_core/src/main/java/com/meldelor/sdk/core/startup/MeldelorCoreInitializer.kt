/*
 * Registers the core module with MeldelorCore under the CORE id and a fixed version string, then
 * starts host observation in the analytics hub, and returns a handle with that same id and
 * version. With an empty dependency list, no other initializer must run first.
 */
package com.meldelor.sdk.core.startup

import android.content.Context
import androidx.startup.Initializer
import com.meldelor.sdk.core.MeldelorCore
import com.meldelor.sdk.core.MeldelorModules
import com.meldelor.sdk.core.analytics.MeldelorAnalyticsHub

/**
 * androidx.startup Initializer：自动注册核心模块（本类无依赖）。
 */
class MeldelorCoreInitializer : Initializer<MeldelorModuleHandle> {
    override fun create(context: Context): MeldelorModuleHandle {
        val id = MeldelorModules.CORE
        val v = "0.9.6"
        MeldelorCore.registerModule(id, v)
        MeldelorAnalyticsHub.observeHost(context)
        return MeldelorModuleHandle(id = id, version = v)
    }

    override fun dependencies(): List<Class<out Initializer<*>>> = emptyList()
}
