/*
 * Keeps an in-memory set of feature keys marked unavailable, plus listeners that are told about
 * each newly marked key. record marks a key only for optional-domain-disabled errors, while
 * markUnavailable marks it unconditionally. Both notify only when the set actually grew. reset
 * clears the marks and the listeners together.
 */
package com.meldelor.sdk.core.net

import java.util.concurrent.ConcurrentHashMap

/**
 * 进程级「可选域不可用」注册表。
 *
 * 接口返回错误码 `50301` 即记为该域不可用；[RetryPolicy] 据此不重试。
 * 宿主可查 [isAvailable] 自行折叠入口。
 *
 * 仅进程内存态，重启即消。
 */
public object FeatureAvailability {
    /** 可选域标识。 */
    public object Features {
        public const val CHARACTERS: String = "characters"
        public const val SEARCH_CHARACTERS: String = "search.characters"
        public const val DISCOVER_CHARACTER_ROW: String = "discover.character_row"
    }

    /**
     * Concurrent key sets let marking and isAvailable run from any thread; listeners run
     * synchronously on the thread that marks.
     */
    private val disabled = ConcurrentHashMap.newKeySet<String>()
    private val listeners = ConcurrentHashMap.newKeySet<(String) -> Unit>()

    /** [feature] 当前是否可用（未被记为关闭）。 */
    @JvmStatic
    public fun isAvailable(feature: String): Boolean = feature !in disabled

    /**
     * 若 [error] 是「可选域关闭」，记 [feature] 为不可用并通知订阅者。
     *
     * @return 是否实际记下（仅新增，重复记入幂等、不重复通知）。非「关闭」错误恒 false。
     */
    @JvmStatic
    public fun record(
        feature: String,
        error: MeldelorApiError,
    ): Boolean {
        if (!error.isOptionalDomainDisabled) return false
        // add returns false for an already-marked key, so a second 50301 for SEARCH_CHARACTERS
        // returns false and notifies nobody.
        val added = disabled.add(feature)
        if (added) listeners.forEach { it(feature) }
        return added
    }

    /**
     * 手动标记 [feature] 不可用（幂等，与 [record] 共用通知；重复标记不再通知）。
     */
    @JvmStatic
    public fun markUnavailable(feature: String) {
        if (disabled.add(feature)) listeners.forEach { it(feature) }
    }

    /** 订阅可选域被记为关闭（供宿主折叠入口，可选）。 */
    @JvmStatic
    public fun addListener(listener: (String) -> Unit) {
        listeners.add(listener)
    }

    @JvmStatic
    public fun removeListener(listener: (String) -> Unit) {
        // Removal needs the same lambda instance that was passed to addListener.
        listeners.remove(listener)
    }

    @JvmStatic
    public fun reset() {
        disabled.clear()
        // Listeners are cleared as well, so subscribers must add themselves again after a reset.
        listeners.clear()
    }
}
