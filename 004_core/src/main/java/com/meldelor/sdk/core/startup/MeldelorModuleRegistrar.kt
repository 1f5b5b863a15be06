package com.meldelor.sdk.core.startup

import android.content.Context
import com.meldelor.sdk.core.MeldelorCore

/**
 * 业务模块注册入口：内部调用 [MeldelorCore.registerModule]，并可选执行 onRegistered 回调。
 */
object MeldelorModuleRegistrar {

    /**
     * 注册模块并返回 [MeldelorModuleHandle]。
     *
     * @param id 模块 ID
     * @param version 模块版本
     * @param context 用于 onRegistered 回调的上下文
     * @param onRegistered 注册成功回调，在 [MeldelorCore.registerModule] 之后执行
     * @return 模块句柄
     */
    fun register(
        id: String,
        version: String,
        context: Context,
        onRegistered: (Context) -> Unit = {},
    ): MeldelorModuleHandle {
        // Registration runs first so the callback sees the module registered; if registerModule
        // throws, the callback never runs and no handle is returned.
        MeldelorCore.registerModule(id, version)
        onRegistered(context)
        return MeldelorModuleHandle(id = id, version = version)
    }
}
