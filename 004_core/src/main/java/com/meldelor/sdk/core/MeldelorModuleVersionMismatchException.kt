/*
 * Builds the failure text from the loaded-module map and the expected version. Each module gets
 * its own line, with the id padded to the longest id and a marker appended when its version
 * differs from the expected one. After the list come the base version and fix steps built from
 * MeldelorModules constants. The message goes to IllegalStateException, and the map and the
 * version stay readable as properties.
 */
package com.meldelor.sdk.core

/**
 * 已注册模块版本与 meldelor-core 不一致时由 [MeldelorCore.ensureVersionsAligned] 抛出；
 * 消息中列出各模块版本与推荐修法。
 */
class MeldelorModuleVersionMismatchException(
    val loadedModules: Map<String, String>,
    val expectedVersion: String,
) : IllegalStateException(buildMessage(loadedModules, expectedVersion)) {
    companion object {
        fun buildMessage(loaded: Map<String, String>, expected: String): String {
            // For ids "meldelor-core" (13 characters) and "meldelor-catalog" (16), the width is
            // 16, so the core id gets three trailing spaces; an empty map gives 0.
            val width = loaded.keys.maxOfOrNull { it.length } ?: 0
            // Lines follow the map's iteration order; ensureVersionsAligned passes an id-sorted
            // snapshot.
            val list = loaded.entries.joinToString("\n") { (id, v) ->
                val mark = if (v == expected) "" else "   <-- 与 core 不一致"
                "  ${id.padEnd(width)} = $v$mark"
            }
            return buildString {
                append("meldeLor SDK 模块版本不一致 —— 已停止初始化（继续运行会在某个界面上抛 NoSuchMethodError）。\n\n")
                append("实际加载的模块：\n")
                append(list)
                append("\n\n基准版本（").append(MeldelorModules.CORE).append("）= ").append(expected)
                append("\n\n推荐修法：\n")
                append("  1) 用 BOM 对齐版本，各模块**不写版本号**：\n")
                // The expected version is written into the platform coordinate, so the suggested
                // line pins the base version.
                append("       implementation(platform(\"").append(MeldelorModules.BOM_COORDINATE).append(":").append(expected).append("\"))\n")
                append("       implementation(\"").append(MeldelorModules.GROUP).append(":").append(MeldelorModules.CATALOG).append("\")\n")
                append("  2) 移除对 ").append(MeldelorModules.GROUP)
                    .append(":* 的 resolutionStrategy.force / strictly / 硬写版本号。\n")
                append("  3) 查是谁把版本拖低的：\n")
                append("       ./gradlew :app:dependencies --configuration releaseRuntimeClasspath | grep ").append(MeldelorModules.GROUP).append("\n")
            }
        }
    }
}
