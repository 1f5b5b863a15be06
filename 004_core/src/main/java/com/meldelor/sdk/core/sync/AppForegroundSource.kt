package com.meldelor.sdk.core.sync

/**
 * 应用前后台可观测的最小接口。
 *
 * - `observe` 回调 true 表示进入前台，false 表示进入后台；
 * - [Registration.cancel] 仅解除本订阅。
 */
interface AppForegroundSource {
    fun observe(listener: (Boolean) -> Unit): Registration

    /**
     * Each observe returns its own Registration; keep it to stop that listener.
     */
    interface Registration { fun cancel() }
}
