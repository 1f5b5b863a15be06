/*
 * Keeps one process-wide config snapshot plus a set of callbacks: publish swaps the snapshot and
 * then calls each callback synchronously on the caller's thread, while reset restores BUILT_IN and
 * drops every listener, so listeners must register again after a reset.
 */
package com.meldelor.sdk.core.config

import java.util.concurrent.ConcurrentHashMap

/**
 * SDK 内最近一次下发的运行时配置的轻量广播者。
 *
 * 新的 config 通过 [publish] 设为当前快照并派发给已注册的监听器, 其他地方可随时用
 * [current] 读取.
 *
 * 线程安全: 当前快照是 @Volatile, [publish] 在调用线程上把新快照派发给每个监听器;
 * 监听器自行决定切回主线程.
 */
object MeldelorAppConfigs {
    @Volatile
    private var currentConfig: MeldelorAppConfig = MeldelorAppConfig.BUILT_IN

    /**
     * A concurrent set tolerates add or remove during the iteration in publish; the same lambda
     * instance registered twice is stored once, and removal needs that exact instance.
     */
    private val listeners = ConcurrentHashMap.newKeySet<(MeldelorAppConfig) -> Unit>()

    /**
     * 最近一次下发的快照. 未发布前为 [MeldelorAppConfig.BUILT_IN].
     */
    @JvmStatic
    fun current(): MeldelorAppConfig = currentConfig

    /** 注册监听. */
    @JvmStatic
    fun addListener(listener: (MeldelorAppConfig) -> Unit) {
        listeners.add(listener)
    }

    /** 移除监听. */
    @JvmStatic
    fun removeListener(listener: (MeldelorAppConfig) -> Unit) {
        listeners.remove(listener)
    }

    /** 设为最新快照并派发给所有仍在订阅的监听器. */
    @JvmStatic
    fun publish(config: MeldelorAppConfig) {
        // Assigned before dispatch so a listener that calls current() already sees the new config.
        currentConfig = config
        listeners.forEach {
            try {
                it(config)
            } catch (_: RuntimeException) {
                // 单个监听器抛错不应阻断其他订阅.
            }
        }
    }

    /** 回到内置默认并清空监听器. */
    @JvmStatic
    fun reset() {
        currentConfig = MeldelorAppConfig.BUILT_IN
        listeners.clear()
    }
}
