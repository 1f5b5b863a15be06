package com.meldelor.sdk.core.push

import java.io.IOException

/**
 * FCM 通知点击回报的传输抽象。生产走 [HttpPushOpenApi]（向后端遥测端点上报一条固定形态的
 * `push_open` 点击事件）。
 *
 * [report] 同步阻塞、失败抛 [IOException]——由 [PushOpenReporter] 协调（会话就绪门闸、
 * 进程内队列、失败保留待重试），实现本身不做状态/重试。
 */
interface PushOpenApi {
    /** 上报一条点击事件；成功返回，失败抛出。[eventId] 为每次点击的幂等键，[type] 为推送类型。 */
    @Throws(IOException::class)
    fun report(
        eventId: String,
        type: String,
    )
}
