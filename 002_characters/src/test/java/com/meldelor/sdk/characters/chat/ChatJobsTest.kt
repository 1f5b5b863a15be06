/*
 * Robolectric tests of the chat client, run end to end against the stub backend and stub IM.
 * Before each test the runtime is initialized, logged in and MeldelorChat is started; after it,
 * chat is stopped and the roster cache cleared. `now` reads a flow's first emission blocking,
 * `session` builds a ChatSessionViewModel for a context (Lin by default), and `awaitState` waits
 * until the view model's state passes a test. Outages are simulated by stopping the backend and
 * restarting it on the same port. The tests cover room sync, unread counts, sending, quota,
 * streaming replies, drafts, ordering, reports, grants, touchpoints and role picking.
 */
package com.meldelor.sdk.characters.chat

import com.meldelor.sdk.characters.CharacterRoster
import com.meldelor.sdk.characters.CharacterSummary
import com.meldelor.sdk.core.Meldelor
import com.meldelor.sdk.core.StubbedRuntime
import com.meldelor.sdk.core.push.MeldelorPushPayload
import com.meldelor.sdk.core.push.MeldelorPush
import com.meldelor.stubs.StubBackend
import com.meldelor.stubs.StubIm
import java.net.URI
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ChatJobsTest {
    @get:Rule val env = StubbedRuntime()
    private lateinit var chat: ChatClient
    /**
     * Looked up on each access; the !! fails the test if the stub backend has no such user.
     */
    private val user: StubBackend.User get() = env.backend.user("demo-app", "user-1")!!
    private val lin = ChatContext("char-lin", source = ChatSource.CHAT_TAB)

    /**
     * The order matters: chat is started only after initialize and login.
     */
    @Before fun startChat() {
        Meldelor.initialize(env.context, env.config())
        Meldelor.login()
        chat = MeldelorChat.start(env.context)
    }

    @After fun stopChat() {
        MeldelorChat.stop()
        CharacterRoster.clear()
    }

    /**
     * first() suspends until the flow emits, so for a state-holding flow this gives its current
     * value.
     */
    private fun <T> Flow<T>.now(): T = runBlocking { first() }

    private fun session(context: ChatContext = lin) = ChatSessionViewModel(chat, context)

    private fun ChatSessionViewModel.awaitState(what: String, test: (ChatScreenState) -> Boolean): ChatScreenState =
        env.await(what) { state.value.takeIf(test) }

    @Test
    fun chatRuntimeSyncsRoomsAndUnreadUntilStopped() {
        // openChat returns the room at once, while rooms() picks it up only after a sync, hence
        // the wait.
        val opened = runBlocking { chat.openChat(lin) }
        val rooms = env.await("room synced") { chat.rooms().now().takeIf { r -> r.any { it.roomId == opened.roomId } } }
        assertEquals("char-lin", rooms.first { it.roomId == opened.roomId }.characterId)
        // The notifications room's welcome notice is the one unread message.
        env.await("notice unread") { chat.totalUnread().now().takeIf { it == 1 } }
        assertTrue(chat.notificationsInbox().value!!.hasUnread)
        // requestSync returns true while chat is running; after stop() the same hint is refused.
        assertTrue(MeldelorPush.requestSync(env.context, MeldelorPushPayload.ImSyncHint(null, null, "hint-1")))

        // clearCache runs off the main thread here, and its result reports that the roster was
        // cleared.
        assertTrue(env.offMain { Meldelor.clearCache(env.context) }.rosterCleared)
        MeldelorChat.stop()
        assertNull(MeldelorChat.clientOrNull())
        assertFalse(MeldelorPush.requestSync(env.context, MeldelorPushPayload.ImSyncHint(null, null, "hint-2")))
    }

    @Test
    fun openingAChatResolvesTheRoomOrFailsWithRetry() {
        val vm = session()
        assertEquals(ChatScreenPhase.LOADING, vm.state.value.phase)
        // EMPTY means the room is resolved but has no messages yet.
        val ready = vm.awaitState("room known") { it.phase == ChatScreenPhase.EMPTY }
        assertEquals("Lin Qiao", ready.title)
        assertTrue(ready.composerEnabled && ready.quotaBadgeVisible)
        // Each character starts with a quota of 5, which is also why five sends succeed in the
        // quota test.
        assertEquals(5, ready.quotaRemaining)
        vm.close()

        val missing = session(ChatContext("char-missing", source = ChatSource.CHAT_TAB))
        missing.awaitState("error") { it.phase == ChatScreenPhase.ERROR }
        assertTrue(missing.resolution.value is ChatRoomResolution.Failed)
        missing.retryLoad()
        // retryLoad resets the resolution to Resolving synchronously, before the next failure
        // arrives.
        assertEquals(ChatRoomResolution.Resolving, missing.resolution.value)
        missing.awaitState("error again") { it.phase == ChatScreenPhase.ERROR }
    }

    @Test
    fun sendShowsSendingThenSentAndAFailedSendResends() {
        val vm = session()
        vm.awaitState("room") { it.phase == ChatScreenPhase.EMPTY }
        // This cast only holds once the EMPTY phase has been reached.
        val roomId = (vm.resolution.value as ChatRoomResolution.Resolved).opened.roomId
        // Every status the message passes through, as the client's timeline reports it.
        val statuses = CopyOnWriteArrayList<MessageStatus>()
        // The watcher records a status only when it differs from the last one, so `statuses` holds
        // transitions of the first own message, not every emission.
        val watcher = CoroutineScope(Dispatchers.IO).launch {
            chat.timeline(roomId).collect { list -> list.firstOrNull { it.fromMe }?.let { if (statuses.lastOrNull() != it.status) statuses += it.status } }
        }
        vm.send("hello there")
        vm.awaitState("sent") { s -> s.items.any { it.fromMe && it.sendState == SendState.SENT && it.canReport } }
        env.await("synced") { statuses.takeIf { it.lastOrNull() == MessageStatus.SYNCED } }
        watcher.cancel()
        // The message goes straight from SENDING to SYNCED, with no other status in between.
        assertEquals(listOf(MessageStatus.SENDING, MessageStatus.SYNCED), statuses)

        val port = URI(env.backend.baseUrl).port
        env.backend.stop()
        vm.send("are you there")
        // The failed bubble offers resend and carries the txnId that resend needs.
        val failed = env.await("failed") { vm.state.value.items.firstOrNull { it.body == "are you there" && it.sendState == SendState.FAILED } }
        assertTrue(failed.showResend)
        env.backend.start(port)
        vm.resend(failed.txnId!!)
        vm.awaitState("resent") { s -> s.items.any { it.body == "are you there" && it.sendState == SendState.SENT } }
        vm.close()
    }

    @Test
    fun exhaustedQuotaAndReadOnlyRoomsRefuseSends() {
        val room = runBlocking { chat.openChat(lin) }.roomId
        var exhausted: String? = null
        chat.setOnQuotaExhausted { exhausted = it }
        repeat(5) { assertTrue(runBlocking { chat.send(room, "message $it") } is SendOutcome.Sent) }
        // The sixth send returns QuotaExhausted and fires the callback with the character id.
        assertEquals(SendOutcome.QuotaExhausted("char-lin"), runBlocking { chat.send(room, "one more") })
        assertEquals("char-lin", exhausted)
        val vm = session()
        // A session opened after exhaustion sees it immediately: RECHARGE conversion and a
        // disabled composer.
        val paywall = vm.awaitState("paywall") { it.quotaExhausted }
        assertEquals(ChatConversionMode.RECHARGE, paywall.conversionMode)
        assertFalse(paywall.composerEnabled)
        vm.close()

        val notices = env.await("notices") { chat.notificationsInbox().value }.roomId
        // The notifications room accepts no sends and answers ReadOnlyRoom with its own id.
        assertEquals(SendOutcome.ReadOnlyRoom(notices), runBlocking { chat.send(notices, "hi") })
    }

    @Test
    fun theCharacterTypesStreamsAndReplies() {
        val vm = session()
        vm.awaitState("room") { it.phase == ChatScreenPhase.EMPTY }
        vm.send("tell me about the harbor")
        vm.awaitState("typing") { it.typing }
        // While the reply streams, it appears under a key starting "streaming:", and each later
        // body extends the earlier one.
        val partial = env.await("streaming") { vm.state.value.items.firstOrNull { it.key.startsWith("streaming:") } }
        val longer = env.await("grows") { vm.state.value.items.firstOrNull { it.key == partial.key && it.body.length > partial.body.length } }
        assertTrue(longer.body.startsWith(partial.body))
        // Typing and streaming are derived streams of their own (streaming is throttled), so they
        // settle a moment after the reply lands.
        val replied = vm.awaitState("reply replaces the bubble") { s ->
            s.items.any { !it.fromMe && it.kind == TimelineItemKind.THEM_TEXT && !it.key.startsWith("streaming:") } &&
                s.items.none { it.key.startsWith("streaming:") } && !s.typing
        }
        // The final reply echoes the sent text in quotes.
        val reply = replied.items.last()
        assertTrue(reply.body.contains("\"tell me about the harbor\""))

        val roomId = (vm.resolution.value as ChatRoomResolution.Resolved).opened.roomId
        // The reply is the room's single unread message; marking read up to its streamOrder brings
        // the count to 0.
        assertEquals(1, chat.unreadCount(roomId).now())
        vm.markReadTo(reply.streamOrder)
        env.await("read") { chat.unreadCount(roomId).now().takeIf { it == 0 } }
        vm.close()
    }

    @Test
    fun draftsPersistAndChipsAndMenuSendTheirText() {
        val vm = session()
        vm.awaitState("chips") { it.suggestedChips.isNotEmpty() && it.quickMenu.isNotEmpty() }
        // The draft surfaces in the hub as that row's preview.
        vm.composerTextChanged("half a thought")
        val hub = CharacterHubViewModel(chat)
        val row = env.await("draft in hub") { hub.state.value.items.firstOrNull { it.characterId == "char-lin" && it.hasDraft } }
        assertEquals("half a thought", row.preview)

        vm.tapSuggestedChip("chip-case")
        // Tapping "chip-case" sends its text and removes the suggested chips.
        vm.awaitState("chip sent") { s -> s.items.any { it.fromMe && it.body == "Do you have a new case today?" } && s.suggestedChips.isEmpty() }
        vm.tapQuickMenuItem("menu-hello")
        vm.awaitState("menu sent") { s -> s.items.any { it.fromMe && it.body == "Hello, Lin!" } }
        // Sending clears the draft, so the hub row loses hasDraft.
        env.await("draft cleared") { hub.state.value.items.firstOrNull { it.characterId == "char-lin" && !it.hasDraft } }
        hub.close()
        vm.close()
    }

    @Test
    fun roomListAndHubOrderRowsAndOfferDiscovery() {
        val linRoom = runBlocking { chat.openChat(lin).roomId.also { chat.send(it, "first") } }
        val moRoom = runBlocking { chat.openChat(ChatContext("char-mo", source = ChatSource.CHAT_TAB)).roomId.also { chat.send(it, "second") } }
        // Once both characters have answered, Mo's room gets the newest message.
        for (room in listOf(linRoom, moRoom)) env.await("reply in $room") { chat.timeline(room).now().firstOrNull { !it.fromMe } }
        env.backend.appendEvent(user, moRoom, "m.room.message", "char-mo", org.json.JSONObject().put("body", "one more thing"))
        // Rooms whose characterId is "system" or that are hidden from the room list are skipped;
        // Mo's room leads once its newer event syncs.
        env.await("mo newest") { chat.rooms().now().firstOrNull { it.characterId != "system" && !it.hiddenFromRoomList }?.takeIf { it.roomId == moRoom } }
        val hub = CharacterHubViewModel(chat)
        val state = env.await("hub rows") { hub.state.value.takeIf { it.items.size == 2 && it.discoveryVisible } }
        assertEquals(listOf("char-mo", "char-lin"), state.items.map { it.characterId })
        // char-yu, the one roster character not chatted with here, is the only discovery card, so
        // shuffling keeps the same list.
        assertEquals(listOf("char-yu"), state.discoveryCards.map { it.characterId })
        hub.shuffleDiscovery()
        assertEquals(listOf("char-yu"), hub.state.value.discoveryCards.map { it.characterId })
        hub.close()

        val list = RoomListViewModel(chat)
        val rows = env.await("room list") { list.state.value.items.takeIf { it.size == 2 } }
        assertEquals(listOf("Mo Han", "Lin Qiao"), rows.map { it.name })
        // The notifications header is checked only when an inbox exists.
        assertTrue(list.state.value.headerNotificationsVisible || chat.notificationsInbox().value == null)
        list.close()

        // HomeCharacterCards follow roster order, not recency, so Lin comes before Mo here.
        assertEquals(listOf("Lin Qiao", "Mo Han", "Yu Wen"), runBlocking { HomeCharacterCards.load() }.map { it.name })
    }

    @Test
    fun reportsAreSubmittedOnceAndUnknownRoomsRefused() {
        val vm = session()
        vm.awaitState("room") { it.phase == ChatScreenPhase.EMPTY }
        val first = vm.beginRoomReport()!!
        first.submit("rude")
        env.await("submitted") { first.state.value.completion }.let { assertEquals(ChatReportCompletion.SUBMITTED, it) }
        val again = vm.beginRoomReport()!!
        // A second report on the same room is ALREADY_REPORTED, even with an empty reason.
        again.submit("")
        assertEquals(ChatReportCompletion.ALREADY_REPORTED, env.await("duplicate") { again.state.value.completion })

        // "!nowhere" is not a room the client knows, so submit ends with UNKNOWN_ROOM.
        val unknown = ChatReportSession(chat, ChatReportTarget("!nowhere", null, "char-lin", "Lin"), kotlinx.coroutines.MainScope())
        unknown.submit("")
        assertEquals(ChatReportFailure.UNKNOWN_ROOM, env.await("unknown room") { unknown.state.value.error })
        vm.close()
    }

    @Test
    fun grantsAndPurchasesAreRefusedUnpaidAndRaiseQuotaWhenPaid() {
        runBlocking { chat.openChat(lin) }
        assertEquals(5, env.await("quota") { chat.quota("char-lin").now() }!!.remaining)
        // With the stub's default billing, both the grant and the purchase return null.
        assertNull(runBlocking { chat.grantChatQuota("char-lin", 3, "reward-1") })
        assertNull(runBlocking { chat.purchaseChatQuota("char-lin", "pack-10", ChatQuotaPurchaseTokens.mint()) })
        chat.recordPaidGrant("char-lin", 3, "reward-2")
        val delivery = runBlocking { chat.deliverPendingGrants() }!!
        // An unpaid grant is kept in `retained` and stays pending under its host token.
        assertEquals(listOf("reward-2"), delivery.retained)
        assertEquals(listOf("reward-2"), chat.pendingGrants().map { it.hostToken })

        // The one exception: a test may make the ad network and the wallet pay.
        env.backend.im.billing = object : StubIm.Billing {
            override fun rewardVerified(user: StubBackend.User, grantToken: String, source: String) = true
            override fun chargeCoins(user: StubBackend.User, packId: String): Pair<Int, Int>? = 100 to 10
        }
        assertEquals(listOf("reward-2"), runBlocking { chat.deliverPendingGrants() }!!.delivered)
        assertTrue(chat.pendingGrants().isEmpty())
        // The delivered grant of 3 raises the quota from 5 to 8.
        assertEquals(8, chat.quota("char-lin").now()!!.remaining)
        assertEquals(2, chat.adGrantsRemainingToday().now())
        val bought = runBlocking { chat.purchaseChatQuota("char-lin", "pack-10", ChatQuotaPurchaseTokens.mint()) }!!
        // The purchase then adds 10, from 8 to 18, and the quota flow reflects it.
        assertEquals(18, bought.quotaRemaining)
        assertEquals(18, chat.quota("char-lin").now()!!.remaining)
    }

    @Test
    fun touchpointsPickTheirDisplayAndInboxOnlyLeavesTheHook() {
        val lin = CharacterSummary("char-lin", "Lin Qiao", "https://img.stub/lin.png")
        // Builds a hit for char-lin with the given display mode and hook text.
        fun hit(mode: String?, hook: String = "Watch the left dock.") =
            TouchpointHit("tp-1", "char-lin", hook, mode, lin, "drama-harbor", "ep-harbor-1", 1_000)
        val sheet = touchpointActionOf(hit("sheet")) as TouchpointAction.Sheet
        assertEquals("Lin Qiao", sheet.bubble.name)
        // An unknown mode such as "sideways" falls back to a Sheet.
        assertTrue(touchpointActionOf(hit("sideways")) is TouchpointAction.Sheet)
        val badge = touchpointActionOf(hit("avatar_badge")) as TouchpointAction.AvatarBadge
        assertEquals("char-lin", badge.badge.chatContext().roleId)
        // A blank hook drops the touchpoint.
        assertTrue(touchpointActionOf(hit("sheet", hook = " ")) is TouchpointAction.Dropped)
        assertEquals("Watch the left dock.", ConnectionSheetDisplay.of(lin, sheet.bubble.hookText).hotspotText)
        assertEquals(sheet.bubble, HotspotBubbleDisplay.of(lin, "Watch the left dock.", "drama-harbor", "ep-harbor-1"))

        // inbox_only produces no on-screen action; the hook is instead delivered into the room as
        // an "app.agent.hook" event.
        assertEquals(TouchpointAction.InboxOnly("char-lin"), runBlocking { chat.touchpointFired(hit("inbox_only")) })
        val room = env.await("room") { chat.openChatIfKnown(ChatContext("char-lin", source = ChatSource.HOTSPOT)) }.roomId
        env.await("hook in room") { chat.timeline(room).now().firstOrNull { it.type == "app.agent.hook" } }
    }

    @Test
    fun rolesForADramaFeedThePicker() {
        val roles = runBlocking { chat.rolesForDrama("drama-harbor") }
        // Two roles for one drama give RoleEntry.Multiple in roster order.
        assertEquals(RoleEntry.Multiple(listOf("char-lin", "char-mo")), RoleEntry.of(roles))
        val roster = runBlocking { CharacterRoster.roster() }
        // "char-ghost" is not in the roster, so its row name is the id with its first letter
        // capitalized, "Char-ghost".
        val picker = rolePickerDisplayOf(roles + "char-ghost", roster, emptyList(), "drama-harbor")
        assertEquals(listOf("Lin Qiao", "Mo Han", "Char-ghost"), picker.items.map { it.name })
        // With an empty chat history passed in, no row is marked as chatted.
        assertTrue(picker.items.none { it.chatted })

        // With nothing saved, the picker mode is CARD; after save, load returns LIST.
        assertEquals(RolePickerViewMode.CARD, RolePickerViewModeStore.load(env.context))
        RolePickerViewModeStore.save(env.context, RolePickerViewMode.LIST)
        assertEquals(RolePickerViewMode.LIST, RolePickerViewModeStore.load(env.context))
    }
}
