package com.meldelor.example

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import com.meldelor.sdk.catalog.danmaku.MeldelorDanmaku
import com.meldelor.sdk.characters.CharacterDetails
import com.meldelor.sdk.characters.CharacterRoster
import com.meldelor.sdk.characters.chat.ChatContext
import com.meldelor.sdk.characters.chat.ChatScreenPhase
import com.meldelor.sdk.characters.chat.ChatSessionViewModel
import com.meldelor.sdk.characters.chat.ChatSource
import com.meldelor.sdk.characters.chat.MeldelorChat
import com.meldelor.sdk.characters.chat.TimelineItemKind
import com.meldelor.sdk.core.Meldelor
import com.meldelor.sdk.core.MeldelorCore
import com.meldelor.sdk.core.auth.MeldelorConfig
import kotlinx.coroutines.runBlocking

/**
 * The host's part: initialize the SDK against [EXTRA_API_BASE_URL], log in, refresh the app
 * config, load the character roster, one character's detail and a danmaku frame of its first
 * series, then start chat, say hello to a character and show and print what came back. Network
 * work runs off the main thread.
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
                val roster = runBlocking { CharacterRoster.roster() }
                val detail = runBlocking { CharacterDetails.detail(roster.first().id) }
                val series = detail.featuredSeries.first()
                val frame = MeldelorDanmaku.load(series.episodeId, series.dramaId).frameAt(DANMAKU_AT_MS)
                listOf(
                    "modules: ${MeldelorCore.loadedModules()}",
                    "logged in as ${session.user.id}",
                    "app config ${appConfig.version}: chat tab=${appConfig.isChatTabVisible}, " +
                        "free quota=${appConfig.chatFreeQuotaPerCharacter}",
                    "roster: " + roster.joinToString { "${it.name} (${it.likeCount} likes)" },
                    "detail: ${detail.name}, ${detail.roleBadge}, \"${detail.headline}\", series ${series.title}",
                    "danmaku of ${series.episodeId} at ${DANMAKU_AT_MS / 1000}s: " +
                        frame.items.joinToString { "[lane ${it.lane}] ${it.cue.text}" },
                )
            }.getOrElse { listOf("failed: $it") }
            main.post {
                show(shown)
                if (shown.none { it.startsWith("failed") }) chatWithFirstCharacter() else show(listOf(DONE))
            }
        }.start()
    }

    /** Starts chat, opens a chat with the first seed character, says hello and shows the reply. */
    private fun chatWithFirstCharacter() {
        val session = ChatSessionViewModel(MeldelorChat.start(applicationContext), ChatContext("char-lin", source = ChatSource.CHAT_TAB))
        var sent = false
        session.observe { state ->
            if (!sent && state.phase != ChatScreenPhase.LOADING && state.phase != ChatScreenPhase.ERROR) {
                sent = true
                show(listOf("chat with ${state.title}: ${state.quotaRemaining} free messages"))
                session.send(HELLO)
            }
            val reply = state.items.lastOrNull { !it.fromMe && it.kind == TimelineItemKind.THEM_TEXT && !it.key.startsWith("streaming:") }
            if (reply != null && DONE !in lines) {
                show(listOf("me: $HELLO", "${reply.senderName}: ${reply.body}", DONE))
                session.close()
            }
        }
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
        private const val DANMAKU_AT_MS = 2_600L
        private const val HELLO = "Hello from the example app"
    }
}
