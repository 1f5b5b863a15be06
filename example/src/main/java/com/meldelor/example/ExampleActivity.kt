package com.meldelor.example

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import com.meldelor.sdk.core.Meldelor
import com.meldelor.sdk.core.MeldelorCore
import com.meldelor.sdk.core.auth.MeldelorConfig

/**
 * The host's part: initialize the SDK against [EXTRA_API_BASE_URL], log in, refresh the app
 * config, then show and print what came back. Network work runs off the main thread.
 */
class ExampleActivity : Activity() {

    lateinit var status: TextView
        private set

    /** Lines shown so far; the launcher waits for [DONE]. */
    val lines = mutableListOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        status = TextView(this)
        setContentView(status)
        val config = MeldelorConfig(
            apiBaseUrl = intent.getStringExtra(EXTRA_API_BASE_URL) ?: DEFAULT_API_BASE_URL,
            appId = "demo-app",
            appSecret = "demo-secret",
            userId = "example-user",
        )
        val main = Handler(Looper.getMainLooper())
        Thread {
            val shown = runCatching {
                Meldelor.initialize(applicationContext, config)
                val session = Meldelor.login()
                val appConfig = Meldelor.refreshAppConfig()
                listOf(
                    "modules: ${MeldelorCore.loadedModules()}",
                    "logged in as ${session.user.id}",
                    "app config ${appConfig.version}: chat tab=${appConfig.isChatTabVisible}, " +
                        "free quota=${appConfig.chatFreeQuotaPerCharacter}",
                )
            }.getOrElse { listOf("failed: $it") }
            main.post { show(shown + DONE) }
        }.start()
    }

    private fun show(next: List<String>) {
        lines += next
        next.forEach(::println)
        status.text = lines.joinToString("\n")
    }

    companion object {
        const val EXTRA_API_BASE_URL = "apiBaseUrl"
        const val DEFAULT_API_BASE_URL = "http://127.0.0.1:8787"
        const val DONE = "done"
    }
}
