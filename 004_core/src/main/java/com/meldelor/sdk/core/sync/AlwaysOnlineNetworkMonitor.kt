/*
 * A NetworkMonitor that always reports online: observe calls the listener once with true,
 * synchronously, and cancel does nothing.
 */
package com.meldelor.sdk.core.sync

/**
 * "永远在线"实现：[isOnline] 恒为 true，observe 时立即回调 true。
 */
object AlwaysOnlineNetworkMonitor : NetworkMonitor {
    override val isOnline: Boolean = true
    override fun observe(listener: (Boolean) -> Unit): NetworkMonitor.Registration {
        listener(true)
        return object : NetworkMonitor.Registration {
            override fun cancel() {}
        }
    }
}
