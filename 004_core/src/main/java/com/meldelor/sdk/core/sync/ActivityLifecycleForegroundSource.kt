/*
 * Turns activity start and stop callbacks into foreground (true) and background (false) signals.
 * Each observe call registers its own callbacks object with its own counter, so subscriptions are
 * independent and cancel removes only that one. Counting begins at registration, so activities
 * already started before observe are not counted.
 */
package com.meldelor.sdk.core.sync

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * 基于 [android.app.Application.ActivityLifecycleCallbacks] 计数的前后台实现。
 *
 *  - started 计数由 0→1 时触发 `true`；
 *  - onStopped 后计数 ≤ 0 时归 0 并触发 `false`。
 */
class ActivityLifecycleForegroundSource(private val application: Application) : AppForegroundSource {

    override fun observe(listener: (Boolean) -> Unit): AppForegroundSource.Registration {
        val callbacks = object : Application.ActivityLifecycleCallbacks {
            // Counts activities started since this subscription registered. It is clamped at 0 on
            // stop.
            private var startedCount = 0

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
            override fun onActivityResumed(activity: Activity) = Unit
            override fun onActivityPaused(activity: Activity) = Unit
            // A stop that would drop the count to 0 or below fires false every time. If an
            // activity started before observe stops at count 0, the count goes to -1, is reset to
            // 0, and false is delivered again.
            override fun onActivityStopped(activity: Activity) {
                startedCount -= 1
                // 计数不低于 0
                if (startedCount <= 0) {
                    startedCount = 0
                    listener(false)
                }
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) = Unit
            // Example: A starts (0→1, true), B starts (1→2), A stops (2→1, nothing), B stops (1→0,
            // false).
            override fun onActivityStarted(activity: Activity) {
                if (startedCount == 0) listener(true)
                startedCount += 1
            }
        }
        application.registerActivityLifecycleCallbacks(callbacks)
        return object : AppForegroundSource.Registration {
            override fun cancel() {
                application.unregisterActivityLifecycleCallbacks(callbacks)
            }
        }
    }
}
