/*
 * Runs a fixed script against the SDK and records every outcome as a text line in lines, which the
 * TextView mirrors and the launcher polls. A worker thread makes the blocking calls, turns any
 * exception into one "failed: ..." line, and hands the result to the main looper. Only a clean
 * result goes on to chat. From there each stage starts from an observer callback of the one
 * before: the first ready chat state sends the greeting, the first finished reply closes that
 * session and builds the hub, and a hub row opens a chat screen whose first non-empty state
 * appends DONE.
 */
package com.meldelor.example

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import com.meldelor.sdk.catalog.danmaku.MeldelorDanmaku
import com.meldelor.sdk.characters.CharacterDetails
import com.meldelor.sdk.characters.CharacterRoster
import com.meldelor.sdk.characters.chat.CharacterHubViewModel
import com.meldelor.sdk.characters.chat.ChatClient
import com.meldelor.sdk.characters.chat.ChatContext
import com.meldelor.sdk.characters.chat.ChatScreenPhase
import com.meldelor.sdk.characters.chat.ChatSessionViewModel
import com.meldelor.sdk.characters.chat.ChatSource
import com.meldelor.sdk.characters.chat.MeldelorChat
import com.meldelor.sdk.characters.chat.TimelineItemKind
import com.meldelor.sdk.characters.ui.CharacterHubView
import com.meldelor.sdk.characters.ui.MeldelorCharactersUi
import com.meldelor.sdk.core.Meldelor
import com.meldelor.sdk.core.MeldelorCore
import com.meldelor.sdk.core.auth.MeldelorConfig
import kotlinx.coroutines.runBlocking

/**
 * The host's part: initialize the SDK against [EXTRA_API_BASE_URL], log in, refresh the app
 * config, load the character roster, one character's detail and a danmaku frame of its first
 * series, then start chat, say hello to a character, show the character hub (where a row opens
 * the chat screen), and show and print what came back. Network work runs off the main thread.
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
        // Without the extra, this falls back to a loopback address on port 8787, the port the stub
        // backend uses when run on its own.
        val config = MeldelorConfig(
            apiBaseUrl = intent.getStringExtra(EXTRA_API_BASE_URL) ?: DEFAULT_API_BASE_URL,
            appId = "demo-app",
            appSecret = "demo-secret",
            userId = "example-user",
        )
        val main = Handler(Looper.getMainLooper())
        // The calls below block, so they run on a plain thread. Each step feeds the next: the
        // detail is fetched for the roster's first id, and the danmaku for that detail's first
        // featured series.
        Thread {
            // runCatching turns the first failure anywhere in the chain into the single line
            // "failed: <exception>". This includes first() on an empty roster or series list,
            // which throws NoSuchElementException.
            val shown = runCatching {
                Meldelor.initialize(applicationContext, config)
                val session = Meldelor.login()
                val appConfig = Meldelor.refreshAppConfig()
                val roster = runBlocking { CharacterRoster.roster() }
                val detail = runBlocking { CharacterDetails.detail(roster.first().id) }
                val series = detail.featuredSeries.first()
                // frameAt takes milliseconds; at 2600 ms the printed label shows 2600 / 1000 = 2s,
                // because integer division drops the fraction.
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
            // Views may only be touched on the main thread, so the lines are shown through the
            // main looper.
            main.post {
                show(shown)
                // A failed run skips chat and appends DONE at once so the launcher stops waiting;
                // the check matches the "failed" prefix that getOrElse wrote.
                if (shown.none { it.startsWith("failed") }) chatWithFirstCharacter() else show(listOf(DONE))
            }
        }.start()
    }

    /** Starts chat, opens a chat with the first seed character, says hello and shows the reply. */
    private fun chatWithFirstCharacter() {
        // The character id is fixed, not taken from the roster loaded above.
        val session = ChatSessionViewModel(MeldelorChat.start(applicationContext), ChatContext("char-lin", source = ChatSource.CHAT_TAB))
        // The observer fires on every state change; without this guard each later ready state
        // would send HELLO again.
        var sent = false
        session.observe { state ->
            if (!sent && state.phase != ChatScreenPhase.LOADING && state.phase != ChatScreenPhase.ERROR) {
                sent = true
                show(listOf("chat with ${state.title}: ${state.quotaRemaining} free messages"))
                session.send(HELLO)
            }
            // Only the newest incoming text whose key lacks the "streaming:" prefix counts, so a
            // reply still being streamed is not taken as finished.
            val reply = state.items.lastOrNull { !it.fromMe && it.kind == TimelineItemKind.THEM_TEXT && !it.key.startsWith("streaming:") }
            // Once showHub has set hub, later states carrying the same reply fall through. If no
            // chat client exists, hub stays null and this branch repeats.
            if (reply != null && hub == null) {
                show(listOf("me: $HELLO", "${reply.senderName}: ${reply.body}"))
                session.close()
                showHub()
            }
        }
    }

    /** The SDK's character hub; a row opens that character's chat screen. */
    var hub: CharacterHubView? = null
        private set

    private fun showHub() {
        // Without a running chat client no hub is shown and hub stays null, so the launcher has
        // nothing to tap.
        val chat = MeldelorChat.clientOrNull() ?: return
        val vm = CharacterHubViewModel(chat)
        val view = CharacterHubView(this, vm.intents { item ->
            vm.close()
            openChatScreen(chat, item.characterId)
        })
        // Published for the launcher, which finds and taps the first row through it.
        hub = view
        var printed = false
        vm.observe { state ->
            view.render(state)
            // Prints one line, once both the chat list and the discovery section have content; the
            // launcher waits for its "hub:" prefix.
            if (!printed && state.items.isNotEmpty() && state.discoveryVisible) {
                printed = true
                show(listOf("hub: chats " + state.items.joinToString { it.name } + "; discover " + state.discoveryCards.joinToString { it.name }))
            }
        }
        // From here the status TextView is off screen, but show still writes to it and to lines.
        setContentView(view)
    }

    private fun openChatScreen(chat: ChatClient, characterId: String) {
        val session = ChatSessionViewModel(chat, ChatContext(characterId, source = ChatSource.CHAT_TAB))
        setContentView(MeldelorCharactersUi.createChatView(this, session))
        // The DONE check keeps the closing line to one, however many states arrive with items.
        session.observe { state ->
            if (state.items.isNotEmpty() && DONE !in lines) show(listOf("chat screen with ${state.title}: ${state.items.size} messages", DONE))
        }
    }

    /**
     * Appends rather than replaces, so the TextView always holds the whole history; println also
     * echoes each line to stdout.
     */
    private fun show(next: List<String>) {
        lines += next
        next.forEach(::println)
        status.text = lines.joinToString("\n")
    }

    companion object {
        const val EXTRA_API_BASE_URL = "apiBaseUrl"
        const val DEFAULT_API_BASE_URL = "http://127.0.0.1:8787"
        /**
         * The launcher polls lines for this exact string to end its run.
         */
        const val DONE = "done"
        private const val DANMAKU_AT_MS = 2_600L
        private const val HELLO = "Hello from the example app"
    }
}
