package com.meldelor.sdk.core.analytics

/**
 * 宿主侧可选埋点接口：一个回调，SDK 在埋点点位把事件推给你；你自己决定转发到 GA / Firebase /
 * 自建平台。
 *
 * 若 SDK 已要埋点但你还没注入，SDK 会在 **debug 宿主**上单次 `Log.w` 提示补法（不会崩、不会重复）；
 * release 不提示。
 *
 * [onEvent] 由 SDK **在它跑出埋点的线程上同步**调用 —— 不要做阻塞/耗时工作，要慢就自己转线程。
 * 实现抛出的异常 SDK 会吞掉，不会影响业务流程。
 */
fun interface MeldelorAnalytics {
    /**
     * For each event this runs before the telemetry sink, on the same thread.
     */
    fun onEvent(event: MeldelorEvent)
}
