/*
 * Contract for reading reachability now and subscribing to changes through a revocable
 * Registration.
 */
package com.meldelor.sdk.core.sync

/**
 * 可注入的网络可达性观测。
 */
interface NetworkMonitor {
    /** 当前是否可达。 */
    val isOnline: Boolean

    /** 监听网络状态变化。 */
    fun observe(listener: (isOnline: Boolean) -> Unit): Registration

    fun interface Registration { fun cancel() }
}
