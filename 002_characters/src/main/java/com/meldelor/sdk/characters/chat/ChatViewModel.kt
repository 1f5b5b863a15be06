/*
 * Turns a ChatClient's per-room streams into one screen state and routes composer, report, profile
 * and navigation intents back to the client or to host callbacks. Timeline, typing and streaming
 * flows form a content slice. Quota, connectivity, room-list and ad-grant flows form a meta slice.
 * The two combine into a ChatScreenState held eagerly in a StateFlow on the owned or parent scope.
 * Intent handlers read state.value to find chips and menu items and to check gates, so they act on
 * the latest combined snapshot. Analytics collectors start at construction and stop only when
 * close is called, which also cancels the scope if this object created it.
 */
package com.meldelor.sdk.characters.chat

import android.util.Log
import com.meldelor.sdk.characters.CharacterDetailSource
import com.meldelor.sdk.characters.CharacterDetailViewModel
import com.meldelor.sdk.characters.CharacterDetails
import com.meldelor.sdk.characters.CharacterSummary
import com.meldelor.sdk.characters.MeldelorCharacters
import com.meldelor.sdk.core.card.CardRendererRegistry
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Chat ViewModel. Builds a [StateFlow] of [ChatScreenState] from the [ChatClient]'s
 * timeline / typing / streaming / quota / connectivity / room streams, exposes the composer
 * intents ([ChatComposerIntents]), and surfaces the optional conversion + navigation
 * actions. No Android `ViewModel` dependency — consumers using AndroidX can host this in their
 * own `ViewModel`. Draft saves are debounced (400 ms).
 *
 * ## Product analytics
 *
 * `CharacterAnalytics` events fire from this VM, never from the Composable. `screenEnter`
 * / `screenLeave` / `chatView` bracket the lifecycle, `sendOutcome` covers both manual sends
 * (`is_retry=false`) and user-driven resends (`is_retry=true`).
 */
public class ChatViewModel @JvmOverloads constructor(
    private val chat: ChatClient,
    internal val roomId: String,
    private val characterId: String,
    private val title: String,
    private val avatarUrl: String? = null,
    /**
     * The room's kind, from the conversation list (`agent` / `official` / `system` / `unknown`).
     * Drives the AI disclaimer, the avatar fallback glyph and the default composing fallback.
     * When [ChatRoomKind.UNKNOWN], the server's kind for the room is used instead.
     */
    private val roomKind: ChatRoomKind = ChatRoomKind.UNKNOWN,
    private val origin: ChatContext? = null,
    internal val conversionAction: ChatConversionAction? = null,
    private val navigationAction: ChatNavigationAction? = null,
    /** Optional in-app message report handler. Without it, [beginReport] opens a [ChatReportSession]. */
    private val reportAction: ChatReportAction? = null,
    /**
     * Optional whole-room report handler, distinct from [reportAction]. Without it,
     * [beginRoomReport] opens a [ChatReportSession] targeting the whole conversation.
     */
    private val roomReportAction: ChatRoomReportAction? = null,
    /** App-owned card renderer registry for cards embedded in chat. */
    private val registry: CardRendererRegistry = CardRendererRegistry.global,
    mainDispatcher: CoroutineDispatcher = Dispatchers.Main,
    parentScope: CoroutineScope? = null,
    private val profileAction: CharacterProfileAction? = null,
    /**
     * Source for the full profile opened from the in-chat avatar tap, shown through
     * [CharacterDetailViewModel].
     */
    private val detailSource: CharacterDetailSource = CharacterDetails,
    /** App-owned inbox-avatar fallback icons. */
    private val inboxAvatarFallbacks: InboxAvatarFallbacks = InboxAvatarFallbacks(),
) : ChatComposerIntents {
    /**
     * True only when no parent scope was passed. close cancels the scope only in that case, so a
     * host-provided scope outlives this object.
     */
    private val ownsScope = parentScope == null
    /**
     * The SupervisorJob keeps one failing launch (a send, a draft save or an analytics collector)
     * from cancelling its siblings.
     */
    private val scope: CoroutineScope =
        parentScope ?: CoroutineScope(SupervisorJob() + mainDispatcher)

    // Suppression state for the unknown-type log — keyed by eventId so a re-emitted
    // message doesn't double-log.
    private val loggedUnknownEventIds = ConcurrentHashMap.newKeySet<String>()

    /**
     * Logs at most once per eventId for the object's lifetime. The key set is never cleared, so it
     * grows with the number of distinct unknown events seen.
     */
    private fun logUnknownOnce(msg: ChatMessage) {
        // add returns false for an id already present. That suppresses the repeat log when the
        // combine re-runs on each upstream emission and walks all messages again.
        if (loggedUnknownEventIds.add(msg.eventId)) {
            // Client-only diagnostic — not an analytics event. Renders as a system row meanwhile.
            Log.d(
                "MeldelorSdk",
                "unknown IM event type '${msg.type}' (eventId=${msg.eventId}) — rendered as a system row",
            )
        }
    }

    // Upstream streams combined into one [ChatScreenState], grouped into [ContentSlice] and
    // [MetaSlice].
    public val state: StateFlow<ChatScreenState> = combine(
        combine(
            chat.timeline(roomId),
            chat.typing(roomId),
            chat.streaming(roomId),
        ) { messages, typing, streams -> ContentSlice(messages, typing, streams) },
        combine(
            // Start from an unknown quota so the screen state resolves before the first
            // quota snapshot arrives.
            chat.quota(characterId)
                .map { quota ->
                    quota?.let {
                        QuotaMeta(
                            known = true,
                            remaining = it.remaining,
                            unlimited = it.unlimited,
                            exhausted = it.exhausted,
                        )
                    } ?: QuotaMeta.UNKNOWN
                }
                .onStart { emit(QuotaMeta.UNKNOWN) }
                .distinctUntilChanged(),
            chat.connectivity(),
            chat.rooms()
                .map { rooms ->
                    val room = rooms.firstOrNull { it.roomId == roomId }
                    // A room missing from the list is not yet known. canCompose=true here is only
                    // half of the gate, because serverRepliable stays null and the final gate
                    // falls back to the kind's default. The phase logic reads known=false as
                    // LOADING, not EMPTY.
                    if (room == null) {
                        RoomFacts(known = false, canCompose = true)
                    } else {
                        // Copies only the fields the screen uses, so the distinctUntilChanged
                        // below drops room-list emissions that change other rooms or unused
                        // fields.
                        RoomFacts(
                            known = true,
                            canCompose = room.canCompose,
                            serverRepliable = room.serverRepliable,
                            notRepliableHint = room.notRepliableHint,
                            kind = room.kind,
                            serverDisplayName = room.serverDisplayName,
                            draftText = room.draftText,
                            serverAvatarUrl = room.serverAvatarUrl,
                            suggestedChips = room.suggestedChips,
                            suggestedChipsTitle = room.suggestedChipsTitle,
                            quickMenu = room.quickMenu,
                        )
                    }
                }
                .distinctUntilChanged(),
            chat.adGrantsRemainingToday().distinctUntilChanged(),
        ) { quota, online, room, adGrants -> MetaSlice(quota, online, room, adGrants) },
    ) { content, meta ->
        // Composer gate. The server's repliable flag wins; without it, fall back to the
        // per-kind default.
        val canCompose = (meta.room.serverRepliable ?: roomKind.composingFallbackWhenServerSilent) && meta.room.canCompose
        // Header title: the server's display name wins over the caller's launch value;
        // blank/absent keeps the fallback.
        val resolvedTitle = meta.room.serverDisplayName?.trim()?.takeIf { it.isNotEmpty() } ?: title
        // Header avatar: a non-blank caller avatarUrl wins, then a non-blank server avatarUrl.
        val resolvedAvatarUrl = avatarUrl?.trim()?.takeIf { it.isNotEmpty() }
            ?: meta.room.serverAvatarUrl?.trim()?.takeIf { it.isNotEmpty() }
        // Room kind decides the disclaimer / fallback glyph / profile tap. The constructor's
        // kind wins; the server's kind fills in when it is UNKNOWN.
        val effectiveKind =
            if (roomKind != ChatRoomKind.UNKNOWN) roomKind else meta.room.kind
        // Computed once per emission and passed into every toItem/toStreamingItem call. It feeds
        // the header disclaimer, the agent tags and each peer bubble's disclaimer.
        val roomShowsAi = effectiveKind.showsAiDisclaimer
        val resolvedAvatarFallbackIconRes =
            inboxAvatarFallbackIconRes(effectiveKind, resolvedAvatarUrl, inboxAvatarFallbacks)
        // Tapping the header avatar opens the full profile, unless the room is a system or
        // official thread.
        val profileEnabled =
            effectiveKind != ChatRoomKind.SYSTEM && effectiveKind != ChatRoomKind.OFFICIAL
        // Official rooms never show the selfie card.
        val selfieShown = canCompose && effectiveKind != ChatRoomKind.OFFICIAL
        // One-shot debug breadcrumb for each unknown row so a new server event type still
        // shows up in logcat.
        content.messages.forEach { if (it.kind == MessageKind.UNKNOWN) logUnknownOnce(it) }
        // Streaming bubbles are folded in beside the messages and sorted with them by stream order.
        val items = (
            content.messages.map { msg ->
                toItem(msg, canCompose, resolvedTitle, roomShowsAi, resolvedAvatarUrl, resolvedAvatarFallbackIconRes)
            } +
                content.streams.map { s -> toStreamingItem(s, resolvedTitle, roomShowsAi, resolvedAvatarUrl, resolvedAvatarFallbackIconRes) }
            ).sortedBy { it.streamOrder }
        // Needs a known, finite, not-yet-exhausted quota. For example, while the seed
        // QuotaMeta.UNKNOWN is current this stays false even when the room can compose.
        val quotaAvailable = canCompose && meta.quota.known && !meta.quota.unlimited && !meta.quota.exhausted
        // READY whenever there are items; otherwise ERROR while offline, EMPTY for a known
        // room, else LOADING.
        val phase = when {
            // Items take priority over connectivity. Offline with two messages gives READY plus
            // offline=true below, while offline with none gives ERROR.
            items.isNotEmpty() -> ChatScreenPhase.READY
            !meta.online -> ChatScreenPhase.ERROR
            meta.room.known -> ChatScreenPhase.EMPTY
            else -> ChatScreenPhase.LOADING
        }
        // The conversion card appears only when the user could compose but the quota is exhausted.
        // An ad-grant count of 0 gives DAILY_LIMIT, and null or any positive count gives RECHARGE.
        val conversionMode = when {
            !canCompose -> ChatConversionMode.HIDDEN
            !meta.quota.exhausted -> ChatConversionMode.HIDDEN
            meta.adGrantsRemainingToday == 0 -> ChatConversionMode.DAILY_LIMIT
            else -> ChatConversionMode.RECHARGE
        }

        // composerEnabled, suggestedChips and quickMenu share the canCompose && !exhausted gate.
        // canCompose is also exposed alone, so the UI can tell a blocked room from an exhausted
        // quota. draftText is blanked once composerTouched is set, so a later room push cannot
        // replace what the user typed.
        ChatScreenState(
            title = resolvedTitle,
            avatarUrl = resolvedAvatarUrl,
            avatarInitial = avatarInitialOf(resolvedTitle),
            avatarFallbackIconRes = resolvedAvatarFallbackIconRes,
            items = items,
            typing = content.typing.active && content.streams.isEmpty(),
            // Connectivity does NOT disable the composer: sends fail individually and can be
            // retried.
            composerEnabled = canCompose && !meta.quota.exhausted,
            composerVisible = canCompose,
            notRepliableHint = if (canCompose) "" else meta.room.notRepliableHint.orEmpty(),
            quotaExhausted = meta.quota.exhausted,
            phase = phase,
            showOfflineBanner = !meta.online && items.isNotEmpty(),
            quotaBadgeVisible = quotaAvailable,
            quotaRemaining = maxOf(meta.quota.remaining, 0),
            conversionMode = conversionMode,
            conversionActionLabel = conversionAction?.label?.trim().orEmpty(),
            navigationVisible = navigationAction != null,
            navigationIconResId = navigationAction?.iconResId ?: 0,
            roomReportVisible = true,
            showDisclaimer = (phase == ChatScreenPhase.READY || phase == ChatScreenPhase.EMPTY) && roomShowsAi,
            showAiBadge = roomShowsAi,
            selfieVisible = selfieShown,
            characterProfileEnabled = profileEnabled,
            suggestedChips = if (canCompose && !meta.quota.exhausted) meta.room.suggestedChips else emptyList(),
            quickMenu = if (canCompose && !meta.quota.exhausted) meta.room.quickMenu else emptyList(),
            suggestedChipsTitle = meta.room.suggestedChipsTitle,
            draftText = if (composerTouched) "" else meta.room.draftText,
        )
    }
        .stateIn(scope, SharingStarted.Eagerly, ChatScreenState(
            title = title,
            avatarUrl = avatarUrl,
            // No snapshot yet → fall back to the constructor's kind.
            avatarInitial = avatarInitialOf(title),
            avatarFallbackIconRes = inboxAvatarFallbackIconRes(roomKind, avatarUrl, inboxAvatarFallbacks),
            items = emptyList(),
            typing = false,
            // Constructor-kind defaults until the room flow lands (same no-snapshot
            // fallback as the avatar above).
            composerEnabled = roomKind.composingFallbackWhenServerSilent,
            composerVisible = roomKind.composingFallbackWhenServerSilent,
            notRepliableHint = "",
            quotaExhausted = false,
            phase = ChatScreenPhase.LOADING,
            showOfflineBanner = false,
            quotaBadgeVisible = false,
            quotaRemaining = 0,
            conversionMode = ChatConversionMode.HIDDEN,
            conversionActionLabel = conversionAction?.label?.trim().orEmpty(),
            navigationVisible = navigationAction != null,
            navigationIconResId = navigationAction?.iconResId ?: 0,
            roomReportVisible = true,
            showDisclaimer = false,
            showAiBadge = roomKind.showsAiDisclaimer,
            selfieVisible = roomKind.composingFallbackWhenServerSilent && roomKind != ChatRoomKind.OFFICIAL,
            characterProfileEnabled = roomKind != ChatRoomKind.SYSTEM && roomKind != ChatRoomKind.OFFICIAL,
        ))

    /** Analytics scope for every chat event the VM fires. */
    internal val analyticsScope: AnalyticsScope = AnalyticsScope(characterId, roomId, origin)

    /**
     * Three collectors are started at construction and cancelled in close. The first two read
     * state and so first receive its current value, and the HIDDEN filter drops the seed's
     * conversion mode.
     */
    private val analyticsJobs = listOf(
        // Paywall impression whenever the conversion card appears.
        scope.launch {
            // distinctUntilChanged runs before the filter, so an impression fires on each change
            // into a visible mode. HIDDEN → RECHARGE → DAILY_LIMIT fires twice, and a repeated
            // RECHARGE fires once.
            state.map { it.conversionMode }
                .distinctUntilChanged()
                .filter { it != ChatConversionMode.HIDDEN }
                .collect { CharacterAnalytics.paywallImpression(analyticsScope, it, conversionAction != null) }
        },
        // Quota changes for this character.
        scope.launch {
            // Subscribes to chat.quota separately from state, so events carry the client's own
            // quota values rather than the reduced QuotaMeta.
            chat.quota(characterId)
                .filterNotNull()
                .distinctUntilChanged()
                .collect { CharacterAnalytics.quotaChange(analyticsScope, it) }
        },
        // Suggested-chip impression whenever a new list is offered.
        scope.launch {
            // List equality decides what counts as a new offer. Two equal lists back to back log
            // once. [A], [], [A] logs twice, because the empty list passes distinct and only then
            // is filtered out.
            state.map { it.suggestedChips }
                .distinctUntilChanged()
                .filter { it.isNotEmpty() }
                .collect { chips -> CharacterAnalytics.chipsShown(analyticsScope, chips.map { it.id }) }
        },
    )

    /**
     * Screen entry and chat view fire once per instance, and close fires the matching screenLeave.
     */
    init {
        CharacterAnalytics.screenEnter(CharacterAnalytics.SCREEN_CHAT)
        CharacterAnalytics.chatView(analyticsScope)
    }

    /**
     * Each call starts its own collector on the shared scope, and the returned AutoCloseable
     * cancels only that collector. The callback gets the current value at once because state is a
     * StateFlow.
     */
    public fun observe(onState: (ChatScreenState) -> Unit): AutoCloseable {
        val job = scope.launch { state.collect { onState(it) } }
        return AutoCloseable { job.cancel() }
    }

    /**
     * At most one draft save is pending, and each new edit or send cancels the previous one.
     */
    private var draftJob: Job? = null

    // Whether the user has edited the composer this session. Once true, a later room push
    // never overwrites the composer with the server draft.
    private var composerTouched: Boolean = false

    override fun composerTextChanged(text: String) {
        // Mark the draft dirty on EVERY change including clear-to-empty, so the first edit flips
        // the composer out of server-prefill mode and shields the field from later pushes. The
        // save itself stays debounced; only the blank write flushes immediately.
        composerTouched = true
        // Cancelling first means only the last text within a 400 ms window is saved. For example,
        // typing "h" then "hi" 100 ms apart saves only "hi".
        draftJob?.cancel()
        // Blank text is saved at once, with no delay, and it still cancels any pending non-blank
        // save first.
        if (text.isBlank()) {
            draftJob = scope.launch {
                chat.saveDraft(roomId, text)
            }
        } else {
            draftJob = scope.launch {
                // A newer change arriving during this delay cancels the job here, so the save
                // never runs.
                delay(DRAFT_DEBOUNCE_MS)
                chat.saveDraft(roomId, text)
            }
        }
    }

    /**
     * Trims before sending. Blank input returns early with no analytics, no composerTouched change
     * and no draft cancellation.
     */
    override fun send(text: String) {
        val body = text.trim()
        if (body.isEmpty()) return
        composerTouched = true
        // Cancels a pending debounced save, so older composer text is not written as a draft after
        // the message has gone out.
        draftJob?.cancel()
        draftJob = null
        scope.launch {
            val outcome = chat.send(roomId, body)
            CharacterAnalytics.sendOutcome(analyticsScope, outcome, resend = false)
        }
    }

    /**
     * The resend event fires before the attempt. A null from chat.resend ends the launch without a
     * sendOutcome event.
     */
    override fun resend(txnId: String) {
        scope.launch {
            CharacterAnalytics.messageResend(analyticsScope, txnId)
            val outcome = chat.resend(txnId) ?: return@launch
            CharacterAnalytics.sendOutcome(analyticsScope, outcome, resend = true)
        }
    }

    /**
     * Looks the chip up in the latest state. An id that is no longer offered is ignored, and so is
     * any id while the composer or quota gate has emptied the list.
     */
    override fun tapSuggestedChip(chipId: String) {
        // A tap dismisses the whole list room-wide and sends the chip's send text.
        val chip = state.value.suggestedChips.firstOrNull { it.id == chipId } ?: return
        // Dismissal runs synchronously, before the send is launched, and analytics logs the click
        // on the same path.
        chat.dismissSuggestedChips(roomId)
        CharacterAnalytics.chipClick(analyticsScope, chip.id)
        scope.launch {
            val outcome = chat.send(roomId, chip.sendText)
            CharacterAnalytics.sendOutcome(analyticsScope, outcome, resend = false)
        }
    }

    /**
     * Uses the same lookup rule as chips. The id must be in the current gated quickMenu, which is
     * empty when composing is blocked or the quota is exhausted.
     */
    override fun tapQuickMenuItem(itemId: String) {
        // A tap sends the item's send text and leaves the menu in place.
        val item = state.value.quickMenu.firstOrNull { it.id == itemId } ?: return
        CharacterAnalytics.quickMenuClick(analyticsScope, item.id)
        scope.launch {
            val outcome = chat.send(roomId, item.sendText)
            CharacterAnalytics.sendOutcome(analyticsScope, outcome, resend = false)
        }
    }

    /**
     * Fire-and-forget: the marker is passed through unchanged and nothing is returned to the
     * caller.
     */
    override fun markReadTo(streamOrder: Long) {
        scope.launch { chat.markRead(roomId, streamOrder) }
    }

    /**
     * Delegates straight to the client. Any result arrives later through the upstream flows
     * feeding state, not through a return value.
     */
    override fun retryLoad() {
        chat.refresh()
    }

    /**
     * The click is logged with whether a host action exists. It is logged even when none was
     * given, in which case nothing else happens.
     */
    override fun invokeConversionAction() {
        CharacterAnalytics.paywallClick(analyticsScope, state.value.conversionMode, conversionAction != null)
        conversionAction?.onInvoke?.invoke()
    }

    /**
     * Only logs the close. Host navigation runs in navigateUp.
     */
    override fun closeChat() {
        CharacterAnalytics.chatClose(analyticsScope)
    }

    /**
     * Logs the close first, then runs the host navigation callback if there is one.
     */
    override fun navigateUp() {
        closeChat()
        navigationAction?.onInvoke?.invoke()
    }

    /**
     * Does nothing without a host report handler or for a row whose canReport is false. toItem
     * sets canReport only for server-synced messages.
     */
    override fun reportMessage(item: ChatTimelineItem) {
        val action = reportAction ?: return
        if (!item.canReport) return
        action.onReport(
            ReportedMessage(
                eventId = item.key,
                roomId = roomId,
                characterId = characterId,
                body = item.body,
                fromMe = item.fromMe,
            ),
        )
    }

    /**
     * characterName is the constructor title, not the server-resolved header title shown in state.
     */
    override fun reportRoom() {
        val action = roomReportAction ?: return
        action.onReport(
            ReportedRoom(
                roomId = roomId,
                characterId = characterId,
                characterName = title,
            ),
        )
    }

    /**
     * Returns null both for an ineligible row and when the host handles the report. A returned
     * session is given this object's scope and a target built from the row key and the constructor
     * identity.
     */
    override fun beginReport(item: ChatTimelineItem): ChatReportSession? {
        // Same eligibility gate as the host delegate path: a non-reportable row opens nothing.
        if (!item.canReport) return null
        if (reportAction != null) {
            reportMessage(item) // host owns the message report now
            return null
        }
        return ChatReportSession(
            chat,
            ChatReportTarget(
                roomId = roomId,
                eventId = item.key,
                characterId = characterId,
                characterName = title,
            ),
            scope,
        )
    }

    /**
     * Unlike beginReport there is no eligibility check here. A null messageId makes the target the
     * whole conversation.
     */
    override fun beginRoomReport(): ChatReportSession? {
        if (roomReportAction != null) {
            reportRoom() // host owns the whole-room report now
            return null
        }
        return ChatReportSession(
            chat,
            ChatReportTarget(
                roomId = roomId,
                eventId = null,
                characterId = characterId,
                characterName = title,
            ),
            scope,
        )
    }

    /**
     * No-op without a host profile handler. There is no kind gate on this path, unlike
     * beginCharacterProfile.
     */
    override fun openCharacterProfile() {
        profileAction?.onOpenProfile(profileCharacter())
    }

    /**
     * Returns null when the kind gate fails or the host takes over. Otherwise the detail view
     * model starts from the header identity as rendered and shares this object's scope.
     */
    override fun beginCharacterProfile(): CharacterDetailViewModel? {
        // Same kind gate as [ChatScreenState.characterProfileEnabled].
        if (!state.value.characterProfileEnabled) return null
        if (profileAction != null) {
            openCharacterProfile() // host owns the profile transition now
            return null
        }
        return CharacterDetailViewModel(
            characterId = characterId,
            seed = profileCharacter(),
            source = detailSource,
            parentScope = scope,
        )
    }

    // The header identity as currently rendered.
    private fun profileCharacter() = CharacterSummary(
        id = characterId,
        name = state.value.title,
        avatarUrl = state.value.avatarUrl,
    )

    /**
     * Stops the analytics collectors and, for an owned scope, everything else launched here. With
     * a parent scope, the state sharing and any observe collectors keep running until that scope
     * ends or their AutoCloseable is closed.
     */
    public fun close() {
        CharacterAnalytics.screenLeave(CharacterAnalytics.SCREEN_CHAT)
        analyticsJobs.forEach { it.cancel() }
        if (ownsScope) scope.cancel()
    }

    /**
     * Maps one ChatMessage to a timeline row. The kind is chosen by precedence: card, then image,
     * then which side sent it.
     */
    private fun toItem(
        msg: ChatMessage,
        canCompose: Boolean,
        title: String,
        roomShowsAi: Boolean,
        resolvedAvatarUrl: String?,
        resolvedAvatarFallbackIconRes: Int,
    ): ChatTimelineItem {
        // System and unknown messages don't render as bubbles.
        if (msg.kind == MessageKind.SYSTEM || msg.kind == MessageKind.UNKNOWN) {
            // System and unknown rows carry no sender identity, always show SENT, and are never
            // retryable or reportable.
            return ChatTimelineItem(
                key = msg.eventId,
                fromMe = false,
                kind = TimelineItemKind.SYSTEM,
                body = msg.body,
                senderName = "",
                avatarUrl = null,
                avatarInitial = "",
                showAiBadge = false,
                timeLabel = formatTime(msg.timestampMs),
                sendState = SendState.SENT,
                showResend = false,
                txnId = null,
                streamOrder = msg.streamOrder,
                card = null,
                image = null,
                canReport = false,
            )
        }
        // A non-null `card` wins over everything. Resolving it here, where the item is built,
        // also emits the `character.card.shown` impression.
        val cardDisplay = msg.card?.let { MeldelorCharacters.display(MeldelorCharacters.renderChatCard(it, registry)) }
        // Runs every time items are rebuilt, which happens on each combined emission, so the same
        // eventId can be reported more than once. The scope uses the message's own roomId.
        if (msg.card != null) {
            CharacterAnalytics.characterCardShown(
                AnalyticsScope(characterId, msg.roomId, origin),
                msg.eventId,
                msg.card.cardType,
            )
        }
        // An image row beats text. Declared dims reduce to a "w:h" ratio; unknown dims fall
        // back to a 1:1 frame.
        val imageDisplay = msg.image?.let {
            // For example, width 1080 and height 1920 give the string "1080:1920". Without a known
            // size the ratio is "1:1", and a null width or height is passed below as 0.
            val ratio = if (it.hasKnownSize) "${it.width}:${it.height}" else "1:1"
            ChatImageDisplay(
                it.listUrl,
                it.caption,
                it.hasCaption,
                ratio,
                it.url,
                it.width ?: 0,
                it.height ?: 0,
            )
        }
        // Peer-only fields (name, avatar, initial, fallback icon and disclaimer) are blanked for
        // the user's own messages. A failed own message is retryable only with a non-empty txnId
        // and while the room can compose.
        return ChatTimelineItem(
            key = msg.eventId,
            fromMe = msg.fromMe,
            kind = when {
                cardDisplay != null -> TimelineItemKind.CARD
                imageDisplay != null -> TimelineItemKind.IMAGE
                msg.fromMe -> TimelineItemKind.ME_TEXT
                else -> TimelineItemKind.THEM_TEXT
            },
            body = msg.body,
            senderName = if (msg.fromMe) "" else title,
            avatarUrl = if (msg.fromMe) null else resolvedAvatarUrl,
            avatarInitial = if (msg.fromMe) "" else avatarInitialOf(title),
            avatarFallbackIconRes = if (msg.fromMe) 0 else resolvedAvatarFallbackIconRes,
            showAiBadge = !msg.fromMe && roomShowsAi,
            timeLabel = formatTime(msg.timestampMs),
            sendState = when (msg.status) {
                // This when has no else, so it must cover every MessageStatus value. A new status
                // fails to compile until it gets a mapping here.
                MessageStatus.SENDING -> SendState.SENDING
                MessageStatus.FAILED -> SendState.FAILED
                MessageStatus.SYNCED -> SendState.SENT
            },
            showResend = canCompose &&
                msg.status == MessageStatus.FAILED &&
                msg.fromMe &&
                !msg.txnId.isNullOrEmpty(),
            txnId = msg.txnId,
            streamOrder = msg.streamOrder,
            card = cardDisplay,
            image = imageDisplay,
            // Only server-synced messages can be reported.
            canReport = msg.status == MessageStatus.SYNCED,
        )
    }

    /**
     * Build the streaming bubble item from an [AgentStreamingBubble]'s cumulative snapshot.
     *
     * Renders as a regular THEM_TEXT (a growing `body`) with the room's avatar and AI disclaimer;
     * it is never `fromMe`. Send state is `SENT`.
     *
     * Stable [ChatTimelineItem.key] (`"streaming:$turnId"`) keeps bubble identity across the
     * successive cumulative bodies; its `streamOrder` places it among the messages.
     */
    private fun toStreamingItem(
        bubble: AgentStreamingBubble,
        title: String,
        roomShowsAi: Boolean,
        resolvedAvatarUrl: String?,
        resolvedAvatarFallbackIconRes: Int,
    ): ChatTimelineItem {
        // The turnId-based key lets each new snapshot of a turn replace the same row instead of
        // adding another.
        return ChatTimelineItem(
            key = "streaming:${bubble.turnId}",
            fromMe = false,
            kind = TimelineItemKind.THEM_TEXT,
            body = bubble.text,
            senderName = title,
            avatarUrl = resolvedAvatarUrl,
            avatarInitial = avatarInitialOf(title),
            avatarFallbackIconRes = resolvedAvatarFallbackIconRes,
            showAiBadge = roomShowsAi,
            timeLabel = formatTime(bubble.createdAtMs),
            sendState = SendState.SENT,
            showResend = false,
            txnId = null,
            streamOrder = bubble.streamOrder,
            card = null,
            // Streaming bubbles are plain text.
            image = null,
            // Mid-stream bubbles cannot be reported.
            canReport = false,
        )
    }

    // Timeline content: messages, typing indicator and live streaming bubbles.
    internal data class ContentSlice(
        val messages: List<ChatMessage>,
        val typing: TypingIndicator,
        val streams: List<AgentStreamingBubble>,
    )

    /**
     * Room-level inputs for the screen. A null ad-grant count leads to RECHARGE rather than
     * DAILY_LIMIT when the quota is exhausted.
     */
    internal data class MetaSlice(
        val quota: QuotaMeta,
        val online: Boolean,
        val room: RoomFacts,
        val adGrantsRemainingToday: Int?,
    )

    /**
     * A reduced copy of the client's quota, so distinctUntilChanged in state compares only these
     * four fields.
     */
    internal data class QuotaMeta(
        val known: Boolean,
        val remaining: Int,
        val unlimited: Boolean,
        val exhausted: Boolean,
    ) {
        /**
         * Seed value emitted by onStart. known=false keeps quotaAvailable false, and
         * exhausted=false keeps the composer open until real quota arrives.
         */
        companion object {
            val UNKNOWN = QuotaMeta(
                known = false,
                remaining = 0,
                unlimited = false,
                exhausted = false,
            )
        }
    }

    // Room-level facts from the room list. `serverRepliable = null` means the server has not
    // said whether the room is repliable. `suggestedChips` carries the raw list; gating on
    // quota and composability happens downstream.
    internal data class RoomFacts(
        val known: Boolean,
        val canCompose: Boolean,
        val serverRepliable: Boolean? = null,
        val notRepliableHint: String? = null,
        val kind: ChatRoomKind = ChatRoomKind.UNKNOWN,
        val serverDisplayName: String? = null,
        val draftText: String = "",
        val serverAvatarUrl: String? = null,
        val suggestedChips: List<ChatSuggestedChip> = emptyList(),
        val suggestedChipsTitle: String? = null,
        val quickMenu: List<ChatQuickMenuItem> = emptyList(),
    )

    private companion object {
        /**
         * The delay before a non-blank draft is saved in composerTextChanged. Blank text skips it.
         */
        const val DRAFT_DEBOUNCE_MS: Long = 400L

        // Show HH:mm only.
        private val TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm")

        /**
         * A timestamp of zero or less gives an empty label. Any other value is shown as local hour
         * and minute in the device's default time zone, as formatted by TIME_FORMAT.
         */
        fun formatTime(timestampMs: Long): String = if (timestampMs <= 0L) {
            ""
        } else {
            Instant
                .ofEpochMilli(timestampMs)
                .atZone(ZoneId.systemDefault())
                .format(TIME_FORMAT)
        }
    }
}
