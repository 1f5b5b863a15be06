package com.meldelor.sdk.core.sync

import java.io.IOException

/**
 * 内部信号：同步请求被 [SyncApi.cancel] 中断。
 *
 * **继承 [IOException]**：取消沿 [SyncApi.sync] 的 IOException 路径抛出；
 * 引擎在通用 IOException（退避重试）分支之前单独捕获它，按取消处理而不进入退避。
 */
class SyncCancelledException(
    message: String = "sync cancelled",
) : IOException(message)
