/*
 * Models the roles that come with entering a chat as a sealed choice. The of factory maps a list
 * onto the case that matches its size, and Kotlin code may also build the cases directly.
 */
package com.meldelor.sdk.characters.chat

/**
 * 进入对话的角色入参（Java 侧用 [of] 构造）。
 *
 * - [None]    —— `roleIds` 空，不带角色。
 * - [Single]  —— 恰好 1 个角色：直接携带该 roleId。
 * - [Multiple] —— 多个角色。
 *
 * 合法组合由 [of] 工厂兜底；Kotlin 侧可直接用密封类的构造。
 */
sealed interface RoleEntry {
    object None : RoleEntry
    data class Single(val roleId: String) : RoleEntry
    data class Multiple(val roleIds: List<String>) : RoleEntry

    companion object {
        /**
         * 由可选角色 roleId 列表推导入参。空 = None；恰好 1 个 = Single；> 1 = Multiple。
         */
        @JvmStatic
        fun of(roleIds: List<String>): RoleEntry = when {
            roleIds.isEmpty() -> None
            // single() cannot throw here because the size is exactly one: listOf("a") gives
            // Single("a"), while listOf("a","b") falls through to Multiple.
            roleIds.size == 1 -> Single(roleIds.single())
            else -> Multiple(roleIds)
        }
    }
}
