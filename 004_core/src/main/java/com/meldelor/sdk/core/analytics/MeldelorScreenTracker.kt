package com.meldelor.sdk.core.analytics

import android.os.SystemClock
import kotlin.jvm.JvmStatic

/**
 * 页面进出埋点：[enter] 投递 {screen, prevScreen}，[leave] 投递 {screen, durationMs}，
 * 都经 [MeldelorAnalyticsHub.track]。
 */
object MeldelorScreenTracker {
    const val SCREEN_ENTER: String = "meldelor_screen_enter"
    const val SCREEN_LEAVE: String = "meldelor_screen_leave"

    private var lastScreen: String? = null
    private val enteredAt = HashMap<String, Long>()

    @JvmStatic
    fun enter(screen: String) {
        val prev = synchronized(this) {
            enteredAt[screen] = SystemClock.elapsedRealtime()
            lastScreen.also { lastScreen = screen }
        }
        MeldelorAnalyticsHub.track(
            SCREEN_ENTER,
            mapOf(MeldelorEventParams.SCREEN to screen, MeldelorEventParams.PREV_SCREEN to prev),
        )
    }

    /** 未经 [enter] 的页面没有 durationMs。 */
    @JvmStatic
    fun leave(screen: String) {
        val since = synchronized(this) { enteredAt.remove(screen) }
        MeldelorAnalyticsHub.track(
            SCREEN_LEAVE,
            mapOf(
                MeldelorEventParams.SCREEN to screen,
                MeldelorEventParams.DURATION_MS to since?.let { SystemClock.elapsedRealtime() - it },
            ),
        )
    }
}
