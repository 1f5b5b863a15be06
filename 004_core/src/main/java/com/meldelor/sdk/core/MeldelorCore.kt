package com.meldelor.sdk.core

import java.util.concurrent.ConcurrentHashMap

import kotlin.jvm.JvmStatic
import kotlin.jvm.Volatile

/**
 * meldeLor 模块注册表：各模块用 [registerModule] 登记自身版本号，
 * 门面入口通过 [ensureVersionsAligned] 校验全部模块与 meldelor-core 版本一致。
 */
object MeldelorCore {
    /** 模块 ID → 版本号。 */
    private val modules = ConcurrentHashMap<String, String>()

    /** 校验通过标记；[registerModule] 改变某模块版本时复位。 */
    @Volatile private var verified: Boolean = false

    /** 保护 [verified] 与校验过程。 */
    private val lock = Any()

    init {
        // 默认注册 meldelor-core 自身。
        modules[MeldelorModules.CORE] = "0.9.6"
    }

    /**
     * 注册模块。同 (id, version) 重复注册无副作用；版本变化时复位校验标记，
     * 下次 [ensureVersionsAligned] 重新校验。
     */
    @JvmStatic
    fun registerModule(id: String, version: String) {
        // put returns the old value. The first registration of an id returns null, which never
        // equals the version, so the flag is reset.
        val prev = modules.put(id, version)
        if (prev != version) {
            synchronized(lock) { verified = false }
        }
    }

    /** 返回已注册模块按 id 排序的快照副本。 */
    @JvmStatic
    fun loadedModules(): Map<String, String> = modules.toSortedMap()

    /** 判某模块是否已注册。 */
    @JvmStatic
    fun isModuleLoaded(id: String): Boolean = modules.containsKey(id)

    /**
     * 校验所有已注册模块的版本与 meldelor-core 一致；校验通过后不再重复校验，
     * 直到 [registerModule] 改变某模块版本。
     *
     * @throws MeldelorModuleVersionMismatchException 已注册模块版本号不一致。
     */
    @JvmStatic
    fun ensureVersionsAligned() {
        // This unlocked read of the volatile flag keeps calls after a passed check lock-free.
        if (verified) return
        synchronized(lock) {
            if (verified) return
            val snapshot = loadedModules()
            // The built-in version is used when the registry has no core entry.
            val expected = snapshot[MeldelorModules.CORE] ?: "0.9.6"
            // Exact string comparison with no version ordering. Core's own entry is compared too.
            val mismatched = snapshot.values.any { it != expected }
            // The flag stays false, so each later call rechecks and throws again until versions
            // agree.
            if (mismatched) throw MeldelorModuleVersionMismatchException(snapshot, expected)
            verified = true
        }
    }

    /** 仅测试：清空注册表，重新登记 meldelor-core 并复位校验标记。 */
    internal fun resetForTest(coreVersion: String = "0.9.6") {
        synchronized(lock) {
            modules.clear()
            modules[MeldelorModules.CORE] = coreVersion
            verified = false
        }
    }
}
