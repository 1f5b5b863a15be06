/*
 * Tracks internet reachability of the default network through ConnectivityManager callbacks and
 * fans changes out to listeners. The callback is registered on the first observe and unregistered
 * when the last registration cancels. While it is unregistered, isOnline queries the active
 * network directly. Events about networks other than the remembered default are ignored, and
 * update forwards only changes of state.
 */
package com.meldelor.sdk.core.sync

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * [ConnectivityManager.registerDefaultNetworkCallback] 实现的 [NetworkMonitor]。
 *
 *  - 内部用 [AtomicBoolean] 合并重复通知，仅状态变化时回调 listener；
 *  - 第一个 listener 触发注册，最后一个 cancel 触发注销；
 *  - 未注册时 [isOnline] 用 [ConnectivityManager.getNetworkCapabilities] 检查 NET_CAPABILITY_INTERNET。
 */
class AndroidNetworkMonitor(context: Context) : NetworkMonitor {

    private val cm = context.applicationContext
        .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private val listeners = CopyOnWriteArraySet<(Boolean) -> Unit>()
    /**
     * Holds the network last reported available. Losses or capability changes on any other
     * network, such as the old one after a switch, leave the state untouched.
     */
    private val defaultNetwork = AtomicReference<Network?>(null)
    private val online = AtomicBoolean(false)

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            defaultNetwork.set(network)
            update(true)
        }

        override fun onLost(network: Network) {
            if (defaultNetwork.get() == network) {
                defaultNetwork.set(null)
                update(false)
            }
        }

        override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
            if (defaultNetwork.get() == network) {
                update(caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
            }
        }
    }

    /**
     * Volatile so isOnline can read it without the lock that guards register and unregister.
     */
    @Volatile
    private var registered = false

    override val isOnline: Boolean
        get() = if (registered) online.get() else snapshotOnline()

    /**
     * The listener gets no initial value, only later changes, so read isOnline for the current
     * state. Because listeners live in a set, adding the same lambda twice stores it once.
     */
    override fun observe(listener: (Boolean) -> Unit): NetworkMonitor.Registration {
        listeners.add(listener)
        ensureRegistered()
        return object : NetworkMonitor.Registration {
            override fun cancel() {
                listeners.remove(listener)
                if (listeners.isEmpty()) unregister()
            }
        }
    }

    private fun update(nowOnline: Boolean) {
        // getAndSet returns the previous value. Example: state true, onAvailable again gives
        // true==true and nothing is sent; onLost then gives true!=false and every listener gets
        // false.
        if (online.getAndSet(nowOnline) != nowOnline) {
            listeners.forEach { it(nowOnline) }
        }
    }

    private fun snapshotOnline(): Boolean {
        // A missing active network or missing capabilities counts as offline.
        val net = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(net) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    @Synchronized
    private fun ensureRegistered() {
        if (registered) return
        // 首次订阅时刷一次初始值
        defaultNetwork.set(cm.activeNetwork)
        online.set(snapshotOnline())
        cm.registerDefaultNetworkCallback(callback)
        registered = true
    }

    @Synchronized
    private fun unregister() {
        // An observe that came in after the last cancel keeps the callback.
        if (!registered || listeners.isNotEmpty()) return
        // A failure to unregister is swallowed, and registered is still reset so a later observe
        // registers again.
        runCatching { cm.unregisterNetworkCallback(callback) }
        registered = false
    }
}
