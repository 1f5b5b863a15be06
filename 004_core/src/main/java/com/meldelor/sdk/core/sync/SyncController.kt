package com.meldelor.sdk.core.sync

/**
 * 同步引擎最小控制面，由 [SyncEngine] 实现。
 */
interface SyncController {

    /** 启动持续轮询；已在运行或已终极停机时 no-op。 */
    fun start()

    /** 停止轮询并 cancel 飞行中 HTTP；之后可再次 [start]。 */
    fun stop()

}
