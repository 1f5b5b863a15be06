/*
 * Fans each tracked event out to the host-registered callback and, when the telemetry outlet
 * supplies a sink, to that sink too, both receiving the same event. State sits in volatile fields
 * read without locks: observeHost snapshots the host's debuggable flag and version name, install
 * swaps the callback at any time, and track reads it once per call. The one-time debug warning can
 * only appear after observeHost, since hostDebuggable starts false.
 */
package com.meldelor.sdk.core.analytics

import android.content.Context
import android.content.pm.ApplicationInfo
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

/**
 * 宿主可选埋点接口的中枢：[observeHost] 做 debug 探测、[install] 登记宿主回调、各埋点点位用 [track] 投递。
 *
 * [track] 每个事件：
 *  - 有注入就经注入回调投递；遥测出口可用时也投递给遥测。
 *  - **两路都没有** → 静默丢弃；投递抛出的异常被吞掉。
 *  - **debug 且没注入**：走一次性 `Log.w` 提示补法（不重复）。
 */
object MeldelorAnalyticsHub {

    private const val TAG = "MeldelorSdk"

    @Volatile
    private var current: MeldelorAnalytics? = null
    // observeHost 拍的 debuggable 快照。
    @Volatile
    private var hostDebuggable: Boolean = false

    @JvmStatic
    val analytics: MeldelorAnalytics?
        get() = current

    /** 登记宿主回调；传 null 即撤销。 */
    @JvmStatic
    fun install(analytics: MeldelorAnalytics?) {
        current = analytics
    }

    @JvmStatic
    @JvmOverloads
    fun track(name: String, params: Map<String, Any?> = emptyMap()) {
        // Both outlets are read into locals once, so a concurrent install or reset cannot change
        // them between the null checks and delivery.
        val observer = current
        val telemetry = MeldelorTelemetryOutlet.sinkOrNull()
        // The warning fires whenever no host callback is installed, even if telemetry still gets
        // the event; willReportRemotely only changes the wording.
        if (observer == null) warnUninjectedOnce(name, willReportRemotely = telemetry != null)
        if (observer == null && telemetry == null) return
        // For example params {a=1, b=null} become {a=1}, which is why the !! after filtering
        // cannot throw.
        val event = MeldelorEvent(
            name = name,
            // 丢弃 null 值。
            params = params.filterValues { it != null }.mapValues { it.value!! },
        )
        if (observer != null) deliver(observer, event)
        if (telemetry != null) deliver(telemetry, event)
    }

    /** 投递时吞掉回调抛出的任何异常。 */
    private fun deliver(sink: MeldelorAnalytics, event: MeldelorEvent) {
        // runCatching catches any Throwable, so a failing host callback neither blocks the
        // telemetry sink nor reaches the caller of track.
        runCatching { sink.onEvent(event) }
    }

    /** debug 提示只打一次。 */
    private val uninjectedWarned = AtomicBoolean(false)

    /** 读一次宿主的 debuggable 标志与版本号。 */
    internal fun observeHost(context: Context) {
        hostDebuggable = runCatching {
            (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        }.getOrDefault(false)
        // versionName may be null, and orEmpty maps that to an empty string, as getOrDefault does
        // for any exception.
        hostAppVersion = runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        }.getOrDefault("").orEmpty()
    }

    /** 宿主版本号（[observeHost] 拍的快照）；取不到落空串。 */
    @Volatile
    internal var hostAppVersion: String = ""
        private set

    /** 只在 debug 宿主提示，且只提示一次。 */
    private fun warnUninjectedOnce(eventName: String, willReportRemotely: Boolean) {
        if (!hostDebuggable) return
        // compareAndSet lets exactly one caller across threads through; only resetForTest clears
        // the flag again.
        if (!uninjectedWarned.compareAndSet(false, true)) return
        val disposition = if (willReportRemotely) {
            "这一条以及之后的全部事件都不会进入宿主自己的埋点体系（SDK 上报开关是开的，所以它们仍会发往 meldeLor 后端）"
        } else {
            "这一条以及之后的全部事件都被丢弃"
        }
        Log.w(
            TAG,
            "埋点没有接：SDK 抛出了事件「$eventName」，但宿主没有注入 MeldelorAnalytics，$disposition" +
                "（不会崩，也不会再提示第二次）。\n" +
                "  补法（初始化之后调一次即可）：\n" +
                "    Meldelor.setAnalytics { event -> /* 转给你自己的埋点体系，例如 */ Firebase.analytics.logEvent(event.name, event.params.toBundle()) }\n" +
                "  事件名与参数键的完整表：android-sdk/docs/analytics.md\n" +
                "  如果确实不需要埋点，忽略即可 —— 本条只在 debug 宿主输出，release 构建完全静默。",
        )
    }

    /** 测试：清掉单例，别的测例不带上一条的 analytics。 */
    internal fun resetForTest() {
        current = null
        hostDebuggable = false
        hostAppVersion = ""
        uninjectedWarned.set(false)
        // The outlet is reset too, because track consults it and a leftover sink would leak into
        // the next test.
        MeldelorTelemetryOutlet.resetForTest()
    }
}
