package com.meldelor.sdk.core.startup

/**
 * 模块初始化返回的句柄，记录模块 ID 与版本。
 */
data class MeldelorModuleHandle(
    val id: String,
    val version: String,
)
