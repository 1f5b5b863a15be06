/*
 * Decides whether the code runs in the app's main process and gates database opening on that.
 * currentProcessName tries a test-injected provider first, then Application.getProcessName on API
 * 28 and above, then /proc/self/cmdline. mainProcessName reads applicationInfo.processName and
 * falls back to the package name. allowOpen compares the two: in the main process, or when the
 * current name is unknown, it allows opening. Elsewhere it throws in a debuggable host, and
 * otherwise logs and returns false.
 */
package com.meldelor.sdk.core.storage

import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build
import android.util.Log
import java.io.File
import kotlin.text.Charsets

/**
 * 主进程守卫：判定当前是否主进程，并按 宿主是否 debuggable 决策开库兜底行为。
 *
 * 同一个 .db 若被主进程与独立进程（如 `android:process=":push"`）各开一个 Room 实例，
 * WAL 下两边互不感知对方写入，既丢数据又不报错，故只允许主进程开库。
 */
object MainProcessGuard {
    const val TAG = "MeldelorSdk"

    /** 覆盖取当前进程名的方式，仅供单测注入。 */
    @Volatile
    private var processNameProvider: ((Context) -> String?)? = null

    /**
     * cmdline separates arguments with NUL bytes, so the text before the first NUL is the process
     * name.
     */
    private const val NUL = '\u0000'

    internal fun overrideProcessNameForTest(provider: ((Context) -> String?)?) {
        processNameProvider = provider
    }

    /** 当前进程名；取不到返回 null。 */
    fun currentProcessName(context: Context): String? {
        // An injected provider wins even if it yields null or blank, which normalizes to null with
        // no fallback tried.
        processNameProvider?.let { return normalized(it(context)) }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // A thrown error or blank result falls through to the cmdline read below.
            normalized(runCatching { Application.getProcessName() }.getOrNull())?.let { return it }
        }
        // API 28 以下没有 Application.getProcessName()，读 /proc/self/cmdline。
        return normalized(runCatching {
            File("/proc/self/cmdline")
                .readBytes()
                .toString(Charsets.UTF_8)
                .substringBefore(NUL)
        }.getOrNull())
    }

    private fun mainProcessName(context: Context): String {
        // The package name is what Android uses as the main process name when the manifest sets
        // none.
        normalized(runCatching { context.applicationInfo.processName }.getOrNull())?.let { return it }
        return context.packageName
    }

    /** 当前进程是否主进程。取不到进程名返回 true（不误拦）。 */
    fun isMainProcess(context: Context): Boolean {
        val cur = currentProcessName(context) ?: return true
        return cur == mainProcessName(context)
    }

    private fun hostDebuggable(context: Context): Boolean =
        runCatching { (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0 }.getOrDefault(false)

    /**
     * 开库守卫。主进程放行；非主进程时按 宿主 debug 性抛异常 或 打日志返回 false。
     */
    fun allowOpen(context: Context, dbName: String): Boolean {
        if (isMainProcess(context)) return true

        val msg = violationMessage(context, dbName)

        if (hostDebuggable(context)) throw MeldelorNonMainProcessException(msg) // debug 当场发现
        Log.w(TAG, msg)
        return false
    }

    private fun violationMessage(context: Context, dbName: String): String {
        // Looks the name up again instead of reusing the caller's result, printing a placeholder
        // when unknown.
        val cur = currentProcessName(context) ?: "<未知>"
        return "meldelor 的数据库「$dbName」被在**非主进程**打开：当前进程 = $cur，主进程 = ${mainProcessName(context)}。\n" +
                "  为什么这是错的：Room 的写锁只在进程内有效。同一个 .db 被两个进程各开一个 RoomDatabase，WAL 下的后果不是报错，而是**数据库损坏 / 两边读不到对方的写入**，且没有任何即时症状。\n" +
                "  怎么改：把所有会碰 SDK 存储的入口（MeldelorChat.start / ChatClient 的任何读写）收进主进程。推送这类独立进程（android:process=\":push\"）里只做转发，进程内不要开库；需要自己判一下就用 MeldelorDatabases.isMainProcess(context)。\n" +
                "  Meldelor.initialize 本身在非主进程调用是允许的（它不碰 Room），不必为此加判断。\n" +
                "  详见 android-sdk/docs/host-integration.md §11「宿主有独立进程时」。\n" +
                "  行为：debug 宿主直接抛异常（当场发现）；release 宿主只记录本条并拒绝打开，不会崩你的进程。"
    }

    /**
     * Trims and maps blank to null, so "  " or an empty cmdline counts as an unknown name.
     */
    private fun normalized(value: String?): String? = value?.trim()?.takeIf { it.isNotEmpty() }
}
