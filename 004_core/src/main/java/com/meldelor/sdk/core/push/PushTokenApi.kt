package com.meldelor.sdk.core.push

import java.io.IOException

/**
 * FCM 设备 token 上报的传输抽象。生产走 [HttpPushTokenApi]（向后端 `PUT /v1/push/fcm-token` 上报当前
 * 安装的 FCM 设备 token）。
 *
 * [register] 同步阻塞、失败抛 [IOException]——由 [PushTokenCoordinator] 经其 executor 调用，
 * 失败由协调器统一处理，实现本身不做状态/重试。
 */
interface PushTokenApi {
    /** 上报 [token]；成功返回，失败抛出。 */
    @Throws(IOException::class)
    fun register(token: String)
}
