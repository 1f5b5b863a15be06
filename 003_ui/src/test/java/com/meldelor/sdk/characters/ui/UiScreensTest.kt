package com.meldelor.sdk.characters.ui

import android.app.Activity
import android.content.ClipboardManager
import android.graphics.Bitmap
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.startup.InitializationProvider
import com.meldelor.sdk.characters.CharacterCardDisplay
import com.meldelor.sdk.characters.CharacterDetailViewModel
import com.meldelor.sdk.characters.CharacterRoster
import com.meldelor.sdk.characters.CharacterSummary
import com.meldelor.sdk.characters.MeldelorCharacters
import com.meldelor.sdk.characters.chat.ChatClient
import com.meldelor.sdk.characters.chat.ChatContext
import com.meldelor.sdk.characters.chat.ChatImageGalleryItem
import com.meldelor.sdk.characters.chat.ChatImageViewer
import com.meldelor.sdk.characters.chat.ChatReportSession
import com.meldelor.sdk.characters.chat.ChatReportTarget
import com.meldelor.sdk.characters.chat.ChatRoomResolution
import com.meldelor.sdk.characters.chat.ChatScreenPhase
import com.meldelor.sdk.characters.chat.ChatSessionViewModel
import com.meldelor.sdk.characters.chat.ChatSource
import com.meldelor.sdk.characters.chat.CharacterHubViewModel
import com.meldelor.sdk.characters.chat.ConnectionSheetDisplay
import com.meldelor.sdk.characters.chat.ConnectionSheetIntents
import com.meldelor.sdk.characters.chat.HotspotBubbleDisplay
import com.meldelor.sdk.characters.chat.HotspotBubbleIntents
import com.meldelor.sdk.characters.chat.HubDiscoveryCard
import com.meldelor.sdk.characters.chat.HubIntents
import com.meldelor.sdk.characters.chat.HubRowItem
import com.meldelor.sdk.characters.chat.MeldelorChat
import com.meldelor.sdk.core.Meldelor
import com.meldelor.sdk.core.StubbedRuntime
import com.meldelor.sdk.core.card.CardEnvelope
import com.meldelor.sdk.core.card.CardRendererRegistry
import com.meldelor.sdk.core.image.MeldelorImageLoader
import com.meldelor.sdk.core.image.MeldelorImageRequest
import com.meldelor.sdk.core.image.MeldelorImages
import java.net.URI
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UiScreensTest {
    @get:Rule val env = StubbedRuntime()
    private lateinit var activity: Activity
    private lateinit var chat: ChatClient
    private val lin = ChatContext("char-lin", source = ChatSource.CHAT_TAB)

    @Before fun setUp() {
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        Meldelor.initialize(env.context, env.config())
        Meldelor.login()
        chat = MeldelorChat.start(env.context)
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After fun tearDown() {
        MeldelorChat.stop()
        CharacterRoster.clear()
        MeldelorImages.install(null)
        MeldelorCharacters.registerDramaEpisodeOpener(null)
    }

    private fun show(view: View): View {
        activity.setContentView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        settle()
        return view
    }

    /** Lets animations and posted work finish on the main looper. */
    private fun settle() = ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)

    private fun RecyclerView.rows(): List<View> {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 4000)
        return (0 until childCount).map { getChildAt(it) }
    }

    /** Drags from the middle of [from] 300 px down in steps, sent to [target]; gives [card]'s offset before the finger lifts. */
    private fun dragDown(target: View, from: View, card: View): Float {
        val at = IntArray(2).also { from.getLocationOnScreen(it) }
        val x = at[0] + from.width / 2f
        val y = at[1] + from.height / 2f
        fun send(action: Int, dy: Float) = target.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action, x, y + dy, 0))
        send(android.view.MotionEvent.ACTION_DOWN, 0f)
        for (step in 1..10) send(android.view.MotionEvent.ACTION_MOVE, step * 30f)
        return card.translationY.also { send(android.view.MotionEvent.ACTION_UP, 300f) }
    }

    private fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()

    @Test
    fun hubShowsRowsDiscoveryPanesAndModes() {
        runBlocking { chat.send(chat.openChat(lin).roomId, "hi") }
        val opened = CopyOnWriteArrayList<String>()
        val vm = CharacterHubViewModel(
            chat,
            onDiscoveryChat = { opened += "chat:" + it.characterId },
            onDiscoverMoreCharacters = { opened += "more" },
            onDiscoveryCardClick = { opened += "card:" + it.characterId },
        )
        val view = CharacterHubView(activity, vm.intents { opened += "open:" + it.characterId })
        view.render(vm.state.value)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.meldelor_characters_hub_loading).visibility)
        vm.observe { view.render(it) }
        show(view)
        val recycler = view.findViewById<RecyclerView>(R.id.meldelor_characters_hub_recycler)
        val rows = env.await("rows") { recycler.rows().takeIf { it.size == 2 } }
        assertEquals("Lin Qiao", rows[0].text(R.id.meldelor_characters_hub_row_name))
        rows[0].performClick()
        val footer = rows[1]
        footer.findViewById<View>(R.id.meldelor_characters_hub_discovery_card_1).performClick()
        footer.findViewById<View>(R.id.meldelor_characters_hub_discovery_card_1).findViewById<View>(R.id.meldelor_characters_discovery_card_chat).performClick()
        footer.findViewById<View>(R.id.meldelor_characters_hub_discovery_more).performClick()
        footer.findViewById<View>(R.id.meldelor_characters_hub_discovery_shuffle).performClick()
        assertEquals("open:char-lin", opened[0])
        assertTrue(opened[1].startsWith("card:") && opened[2].startsWith("chat:") && opened[3] == "more")
        assertEquals(View.GONE, view.findViewById<View>(R.id.meldelor_characters_hub_empty).visibility)

        view.displayMode = HubDisplayMode.CARD
        assertEquals(HubDisplayMode.CARD, view.displayMode)
        assertEquals("Lin Qiao", recycler.rows()[0].text(R.id.meldelor_characters_hub_row_name))
        vm.close()
    }

    @Test
    fun hubErrorPaneRetries() {
        val port = URI(env.backend.baseUrl).port
        env.backend.stop()
        val vm = CharacterHubViewModel(chat)
        val view = CharacterHubView(activity, vm.intents { })
        vm.observe { view.render(it) }
        show(view)
        env.await("error") { view.findViewById<View>(R.id.meldelor_characters_hub_error).takeIf { it.visibility == View.VISIBLE } }
        env.backend.start(port)
        view.findViewById<View>(R.id.meldelor_characters_hub_retry).performClick()
        env.await("discovery after retry") { vm.state.value.takeIf { it.discoveryVisible } }
        settle()
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.meldelor_characters_hub_recycler).visibility)
        vm.close()
    }

    @Test
    fun chatScreenShowsRowsAndSendsFromComposerAndMenu() {
        val session = ChatSessionViewModel(chat, lin)
        val screen = show(MeldelorCharactersUi.createChatView(activity, session))
        env.await("room") { session.state.value.takeIf { it.phase == ChatScreenPhase.EMPTY } }
        screen.findViewById<EditText>(R.id.meldelor_characters_chat_composer).setText("good evening")
        screen.findViewById<View>(R.id.meldelor_characters_chat_send).performClick()
        val timeline = screen.findViewById<RecyclerView>(R.id.meldelor_characters_chat_timeline)
        // The list is diffed off the main thread: wait until the timeline holds the settled, reportable reply.
        env.await("reply") { (timeline.adapter as ChatTimelineAdapter).currentList.takeIf { items -> items.any { !it.fromMe && it.canReport } && items.none { it.key.startsWith("streaming:") } } }
        val rows = timeline.rows()
        val me = rows.first { it.findViewById<View?>(R.id.meldelor_characters_item_resend) != null }
        assertEquals("good evening", me.text(R.id.meldelor_characters_item_body))
        val them = rows.first { it.findViewById<View?>(R.id.meldelor_characters_item_ai_badge) != null }
        assertEquals("Lin Qiao", them.text(R.id.meldelor_characters_item_name))

        // Long-press: copy.
        them.performLongClick()
        ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(ChatTimelineAdapter.MENU_COPY, 0)
        val clip = activity.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
        assertTrue(clip.startsWith("Lin Qiao heard 2 words"))
        // A body-only change rebinds through the payload path; the menu then copies the new text.
        val adapter = timeline.adapter as ChatTimelineAdapter
        adapter.submitList(adapter.currentList.map { if (it.canCopy) it.copy(body = it.body + " (edited)") else it })
        val edited = env.await("edited rows") { timeline.rows().filter { it.findViewById<TextView?>(R.id.meldelor_characters_item_body)?.text?.endsWith("(edited)") == true }.takeIf { it.size == 2 } }
        for (row in edited) {
            row.performLongClick()
            ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(ChatTimelineAdapter.MENU_COPY, 0)
            assertEquals(row.text(R.id.meldelor_characters_item_body), activity.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString())
        }
        // Long-press: report opens the report sheet.
        them.performLongClick()
        ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(ChatTimelineAdapter.MENU_REPORT, 0)
        settle()
        assertNotNull(ShadowDialog.getLatestDialog().window!!.decorView.findViewById<View>(R.id.meldelor_characters_report_reasons))
        ShadowDialog.getLatestDialog().dismiss()
        // Avatar: profile.
        them.findViewById<View>(R.id.meldelor_characters_item_avatar).performClick()
        settle()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        ShadowDialog.getLatestDialog().dismiss()

        // Quick menu.
        val menu = screen.findViewById<QuickMenuBar>(R.id.meldelor_characters_chat_quick_menu)
        ((menu.getChildAt(0) as ViewGroup).getChildAt(0)).performClick()
        env.await("menu sent") { session.state.value.items.firstOrNull { it.fromMe && it.body == "Hello, Lin!" } }
        session.close()
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun chatRowsCoverImageCardSystemAndFailedSends() {
        val session = ChatSessionViewModel(chat, lin)
        val screen = show(MeldelorCharactersUi.createChatView(activity, session))
        env.await("room") { session.state.value.takeIf { it.phase == ChatScreenPhase.EMPTY } }
        val room = (session.resolution.value as ChatRoomResolution.Resolved).opened.roomId
        val user = env.backend.user("demo-app", "user-1")!!
        env.backend.appendEvent(user, room, "m.room.message", "char-lin", JSONObject().put("msgtype", "m.image").put("body", "the dock").put("url", "https://img.stub/dock.png").put("width", 800).put("height", 600))
        env.backend.appendEvent(user, room, "m.room.message", "char-lin", JSONObject().put("msgtype", "app.card").put("body", "My dramas").put("cardType", "drama.list")
            .put("payload", JSONObject().put("title", "Watch with me").put("items", org.json.JSONArray().put(JSONObject().put("dramaId", "drama-harbor").put("title", "Harbor Lights"))
                .put(JSONObject().put("dramaId", "drama-orchard").put("title", "Orchard Summer")))))
        env.backend.appendEvent(user, room, "app.system.notice", "system", JSONObject().put("body", "Lin joined the chat"))
        val timeline = screen.findViewById<RecyclerView>(R.id.meldelor_characters_chat_timeline)
        val rows = env.await("rows") { timeline.rows().takeIf { it.size == 3 } }
        assertEquals("the dock", rows.first { it.findViewById<View?>(R.id.meldelor_characters_item_image) != null }.text(R.id.meldelor_characters_item_caption))
        val card = rows.first { it.findViewById<View?>(R.id.meldelor_characters_item_card_host) != null }
        assertEquals("Watch with me", card.text(R.id.meldelor_characters_drama_list_card_title))
        // The slot takes the row's width, so each drama title stands on one line.
        val dramas = card.findViewById<ViewGroup>(R.id.meldelor_characters_drama_list_card_items)
        assertEquals(listOf("Harbor Lights" to 1, "Orchard Summer" to 1), (0 until dramas.childCount).map {
            dramas.getChildAt(it).findViewById<TextView>(R.id.meldelor_characters_detail_series_item_title).let { t -> t.text.toString() to t.lineCount }
        })
        assertEquals("Lin joined the chat", rows.first { it.findViewById<View?>(R.id.meldelor_characters_item_system_body) != null }.text(R.id.meldelor_characters_item_system_body))

        val port = URI(env.backend.baseUrl).port
        env.backend.stop()
        session.send("lost words")
        val failed = env.await("failed") { timeline.rows().firstOrNull { it.findViewById<View?>(R.id.meldelor_characters_item_resend)?.visibility == View.VISIBLE && it.text(R.id.meldelor_characters_item_body) == "lost words" } }
        assertEquals("Failed", failed.text(R.id.meldelor_characters_item_status))
        env.backend.start(port)
        failed.findViewById<View>(R.id.meldelor_characters_item_resend).performClick()
        env.await("resent") { session.state.value.items.firstOrNull { it.body == "lost words" && !it.showResend && it.canReport } }
        session.close()
    }

    @Test
    fun reportSheetSubmitsClosesAndShowsInlineErrors() {
        val session = ChatSessionViewModel(chat, lin)
        env.await("room") { session.state.value.takeIf { it.phase == ChatScreenPhase.EMPTY } }
        assertTrue(MeldelorReportSheet.open(activity, session.beginRoomReport()))
        settle()
        val dialog = ShadowDialog.getLatestDialog()
        val sheet = dialog.window!!.decorView
        val reasons = sheet.findViewById<ViewGroup>(R.id.meldelor_characters_report_reasons)
        assertEquals(6, reasons.childCount)
        reasons.getChildAt(1).performClick()
        settle()
        assertTrue(reasons.getChildAt(1).isSelected)
        sheet.findViewById<EditText>(R.id.meldelor_characters_report_detail).setText("rude replies")
        sheet.findViewById<View>(R.id.meldelor_characters_report_submit).performClick()
        env.await("closed") { ShadowToast.getTextOfLatestToast()?.takeIf { it == "Thanks, your report has been submitted." } }
        assertFalse(dialog.isShowing)

        val unknown = ChatReportSession(chat, ChatReportTarget("!nowhere", null, "char-lin", "Lin"), MainScope())
        MeldelorReportSheet.open(activity, unknown)
        settle()
        val second = ShadowDialog.getLatestDialog().window!!.decorView
        second.findViewById<View>(R.id.meldelor_characters_report_submit).performClick()
        env.await("inline error") { second.findViewById<TextView>(R.id.meldelor_characters_report_error).takeIf { it.text.toString() == "This conversation is no longer available." } }
        assertFalse(MeldelorReportSheet.open(activity, null))
        session.close()
    }

    @Test
    fun connectionSheetAndHotspotBubbleReachTheirIntents() {
        val calls = CopyOnWriteArrayList<String>()
        val intents = object : ConnectionSheetIntents {
            override fun chatNow(display: ConnectionSheetDisplay) { calls += "chat:" + display.characterId }
            override fun keepWatching() { calls += "keep" }
        }
        val display = ConnectionSheetDisplay.of(CharacterSummary("char-lin", "Lin Qiao"), "Watch the left dock.")
        val sheet = CharacterConnectionSheetView.show(activity, intents, display)
        settle()
        assertEquals("Watch the left dock.", sheet.findViewById<TextView>(R.id.meldelor_characters_sheet_hotspot).text.toString())
        sheet.findViewById<View>(R.id.meldelor_characters_sheet_chat_now).performClick()
        settle()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        val second = CharacterConnectionSheetView.show(activity, intents, display)
        settle()
        second.findViewById<View>(R.id.meldelor_characters_sheet_keep_watching).performClick()
        settle()
        assertEquals(listOf("chat:char-lin", "keep"), calls)
        // The card follows a drag from the handle, which lies in the drag zone, and the drop dismisses.
        val dragged = CharacterConnectionSheetView.show(activity, intents, display)
        settle()
        assertEquals(300f, dragDown(dragged, dragged.findViewById(R.id.meldelor_characters_sheet_drag_handle), dragged.findViewById(R.id.meldelor_characters_sheet_card)), 1f)
        settle()
        assertEquals(listOf("chat:char-lin", "keep", "keep"), calls)
        // A pull on an unscrolled scroll view in a sheet moves the card from the move that began it.
        val scroll = android.widget.ScrollView(activity).apply { addView(View(activity), ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2000)) }
        val card = android.widget.LinearLayout(activity).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            addView(View(activity).apply { id = R.id.meldelor_characters_sheet_handle }, ViewGroup.LayoutParams.MATCH_PARENT, 40)
            addView(scroll, ViewGroup.LayoutParams.MATCH_PARENT, 600)
        }
        show(BottomSheetOverlayView.wrap(activity, card, false, null))
        assertEquals(270f, dragDown(scroll, scroll, card), 1f)

        val bubbleCalls = CopyOnWriteArrayList<String>()
        val bubbleIntents = object : HotspotBubbleIntents {
            override fun tapped(display: HotspotBubbleDisplay) { bubbleCalls += "tap" }
            override fun dismissed() { bubbleCalls += "gone" }
        }
        val bubbleDisplay = HotspotBubbleDisplay.of(CharacterSummary("char-lin", "Lin Qiao"), "Look!", autoDismissMs = 3_000)!!
        val host = show(android.widget.FrameLayout(activity)) as ViewGroup
        val tapped = HotspotBubbleView(activity, bubbleIntents).also { host.addView(it); it.render(bubbleDisplay) }
        settle()
        tapped.performClick()
        settle()
        val timed = HotspotBubbleView(activity, bubbleIntents).also { host.addView(it); it.render(bubbleDisplay) }
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS)
        assertEquals(listOf("tap", "gone"), bubbleCalls)
        assertEquals(0, host.childCount.also { assertFalse(timed.isAttachedToWindow) })
    }

    @Test
    fun profileLoadsReactsOpensSeriesAndCloses() {
        val opened = CopyOnWriteArrayList<CardEnvelope>()
        MeldelorCharacters.registerDramaEpisodeOpener { opened += it }
        assertTrue(MeldelorCharacterProfile.open(activity, CharacterDetailViewModel("char-lin")))
        val dialog = ShadowDialog.getLatestDialog()
        val page = dialog.window!!.decorView
        env.await("loaded") { page.findViewById<TextView>(R.id.meldelor_characters_detail_role).takeIf { it.text.toString() == "Female Lead" } }
        assertEquals("Lin Qiao", page.text(R.id.meldelor_characters_detail_name))
        page.findViewById<View>(R.id.meldelor_characters_detail_like).performClick()
        page.findViewById<View>(R.id.meldelor_characters_detail_favorite).performClick()
        env.await("liked") { page.findViewById<View>(R.id.meldelor_characters_detail_like).takeIf { it.isSelected } }
        env.await("favorited") { page.findViewById<TextView>(R.id.meldelor_characters_detail_favorite).takeIf { it.isSelected && it.text.endsWith("311") } }
        page.findViewById<ViewGroup>(R.id.meldelor_characters_detail_series).getChildAt(0).performClick()
        assertEquals("drama-harbor", opened.single().payload["dramaId"])
        page.findViewById<View>(R.id.meldelor_characters_detail_close).performClick()
        settle()
        assertFalse(dialog.isShowing)

        MeldelorCharacterProfile.open(activity, CharacterDetailViewModel("char-missing"))
        val missing = ShadowDialog.getLatestDialog().window!!.decorView
        env.await("error pane") { missing.findViewById<View>(R.id.meldelor_characters_detail_error).takeIf { it.visibility == View.VISIBLE } }
        missing.findViewById<View>(R.id.meldelor_characters_detail_retry).performClick()
        env.await("error again") { missing.findViewById<View>(R.id.meldelor_characters_detail_error).takeIf { it.visibility == View.VISIBLE } }
    }

    @Test
    fun imageViewerPagesZoomsAndCloses() {
        val items = listOf(ChatImageGalleryItem("a", "https://img.stub/a.png", 800, 400), ChatImageGalleryItem("b", "https://img.stub/b.png", 400, 800))
        assertFalse("no loader, no viewer", MeldelorImageViewer.open(activity, items, 0))
        val loaded = CopyOnWriteArrayList<String>()
        MeldelorImages.install(object : MeldelorImageLoader {
            override fun load(request: MeldelorImageRequest) {
                loaded += request.url
                request.target.setImageBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
            }
        })
        assertTrue(MeldelorImageViewer.open(activity, items, 1, Rect(0, 0, 100, 100)) { Rect(0, 0, 50, 50) })
        settle()
        val dialog = ShadowDialog.getLatestDialog()
        val viewer = (dialog.window!!.decorView as ViewGroup).let { find(it, ImageViewerView::class.java) }!!
        assertEquals(1, viewer.currentIndex)
        val page = viewer.pager.rows().map { it as ImageViewerView.ZoomImageView }.first { it.item?.key == "b" }
        assertTrue("https://img.stub/b.png" in loaded)
        val ladder = ChatImageViewer.ladder(ChatImageViewer.widthFill(1080f, 4000f, 400f, 800f))
        page.doubleTapZoom()
        assertEquals(ladder.s1, page.scale, 0.01f)
        page.doubleTapZoom()
        assertEquals(ladder.s2, page.scale, 0.01f)
        page.doubleTapZoom()
        assertEquals(1f, page.scale, 0.01f)
        viewer.dismiss()
        settle()
        assertFalse(dialog.isShowing)
    }

    private fun <T : View> find(root: View, type: Class<T>): T? {
        if (type.isInstance(root)) return type.cast(root)
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), type)?.let { return it }
        return null
    }

    @Test
    fun swipeDeckCommitsAndCallsBack() {
        val items = listOf("char-lin" to "Lin Qiao", "char-mo" to "Mo Han").map { (id, name) -> HubRowItem(id, null, name, null, name.take(1), "", 0, false, false) }
        val swiped = CopyOnWriteArrayList<String>()
        val deck = SwipeCardDeckView(activity, onSwipedRight = { swiped += "right:$it" }, onSwipedLeft = { swiped += "left:$it" })
        show(deck)
        deck.render(HubRowCardSource(items))
        assertEquals("Lin Qiao", deck.frontCard!!.text(R.id.meldelor_characters_hub_row_name))
        deck.swipeRight()
        settle()
        deck.swipeLeft()
        settle()
        assertEquals(listOf("right:0", "left:1"), swiped)
        assertEquals(0, deck.position)
    }

    @Test
    fun cardViewsAndTheListCardsRegisteredAtStartUp() {
        val card = MeldelorCharactersUi.createCardView(android.widget.LinearLayout(activity), CharacterCardDisplay("Harbor Lights", "Episode 2"))
        assertEquals("Harbor Lights", card.text(R.id.meldelor_characters_card_title))
        assertTrue(CardRendererRegistry.global.hasViewFactory("character.list"))
        assertTrue(CardRendererRegistry.global.hasViewFactory("drama.list"))
        val factory = CardRendererRegistry.global.viewFactoryForViewType(CardRendererRegistry.hostCardViewType("character.list"))!!
        val parent = android.widget.FrameLayout(activity)
        val view = factory.onCreateView(parent)
        factory.onBind(view, CardEnvelope("character.list", "Meet them", mapOf("title" to "Meet them", "items" to listOf(mapOf("characterId" to "char-mo", "name" to "Mo Han")))))
        assertEquals("Meet them", view.text(R.id.meldelor_characters_character_list_card_title))
        assertNotNull(view.findViewById<ViewGroup>(R.id.meldelor_characters_character_list_card_items).getChildAt(0))
    }
}
