/*
 * Combines the chat client's room, typing and notification streams with a roster load state and a
 * shuffle counter into one hub state of inbox rows and up to three discovery cards. The roster
 * either comes from the constructor or from a timed background fetch that is guarded against
 * overlapping runs. Each combined emission runs fold, which builds rows for roster characters and
 * for rooms outside the roster, keeps a cached random discovery trio of unchatted characters, and
 * picks the phase. fold writes the discovery pool, pool-id and selection fields, and
 * shuffleDiscovery reads and rewrites them before bumping the tick to force a fresh fold. Callers
 * observe the state, route UI events through intents, and call close, which cancels the scope only
 * when it was created here.
 */
package com.meldelor.sdk.characters.chat

import com.meldelor.sdk.characters.CharacterRoster
import com.meldelor.sdk.characters.CharacterSummary
import com.meldelor.sdk.characters.RosterSource
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.cancellation.CancellationException
import kotlin.random.Random
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn

/** View-model backing the character hub: inbox rows plus discovery cards. */
class CharacterHubViewModel @JvmOverloads constructor(
    private val chat: ChatClient,
    private val roster: List<CharacterSummary>? = null,
    private val source: ChatSource = ChatSource.CHAT_TAB,
    private val showHeader: Boolean = true,
    private val headerTitle: String? = null,
    internal val headerAction: HubHeaderAction? = null,
    private val showChattedChip: Boolean = true,
    private val inboxAvatarFallbacks: InboxAvatarFallbacks = InboxAvatarFallbacks(),
    mainDispatcher: CoroutineDispatcher = Dispatchers.Main,
    /** Caller-owned scope; when null the view-model creates and owns one. */
    parentScope: CoroutineScope? = null,
    internal val rosterSource: RosterSource = CharacterRoster,
    private val nowMs: () -> Long = { System.currentTimeMillis() },
    /** Invoked when a discovery card's chat action is tapped. */
    internal val onDiscoveryChat: (HubDiscoveryCard) -> Unit = {},
    /** Invoked when "Discover More" is tapped. */
    internal val onDiscoverMoreCharacters: () -> Unit = {},
    /** Invoked when the body of a discovery card is tapped. */
    internal val onDiscoveryCardClick: (HubDiscoveryCard) -> Unit = {},
    private val random: Random = Random,
) {
    // Records whether the scope was created here, so close cancels only a scope this object owns
    // and never one supplied by the caller.
    private val ownsScope = parentScope == null
    // SupervisorJob keeps one failed child coroutine from cancelling the state collection and the
    // other launches.
    private val scope = parentScope ?: CoroutineScope(SupervisorJob() + mainDispatcher)

    // Roster lifecycle: Loading until a fetch ends, then Ready with the list or Failed; a supplied
    // roster starts as Ready and is never reloaded.
    private sealed interface RosterLoad {
        data object Loading : RosterLoad
        data class Ready(val characters: List<CharacterSummary>) : RosterLoad
        data object Failed : RosterLoad
    }

    // Starts as Ready when a roster was passed in, so fold sees characters at once and no fetch is
    // made; otherwise it starts as Loading.
    private val rosterLoad =
        MutableStateFlow<RosterLoad>(roster?.let { RosterLoad.Ready(it) } ?: RosterLoad.Loading)
    // Guards refreshRoster so that only one fetch runs at a time; a second call while the flag is
    // set returns without touching the load state.
    private val loading = AtomicBoolean(false)

    // ── Local discovery rotation ─────────────────────────
    // The 3 randomly-selected character ids persist until the pool's membership (the set of
    // unchatted character ids) changes; only then do we reshuffle and pick 3 new ones.
    private var discoveryPoolIds: Set<String> = emptySet()
    // Ids of the trio currently shown; fold maps them to cards through the roster and drops any id
    // that is no longer in it.
    private var discoverySelectionIds: List<String> = emptyList()
    // The unchatted discovery pool, updated when its membership changes; cached so
    // [shuffleDiscovery] (a user action, not a fold) can re-roll without losing it.
    private var discoveryPool: List<CharacterSummary> = emptyList()
    // Bumped by the shuffle button so the fold recomputes with the current pool/selection and
    // re-emits.
    private val discoveryShuffleTick = MutableStateFlow(0L)

    // Any of the five inputs emitting re-runs fold; the shuffle tick's value is ignored and only
    // triggers a recompute. Eager sharing starts collecting at construction, so fold's side
    // effects (pool caching, impression logging) happen even with no observer. The initial value
    // is computed synchronously with no rooms, the current load and the current inbox, with the
    // impression suppressed; it also seeds the discovery fields.
    val state: StateFlow<HubState > =
        combine(
            chat.rooms(),
            rosterLoad,
            chat.typingRooms(),
            chat.notificationsInbox(),
            discoveryShuffleTick,
        ) { rooms, load, typingRooms, notifications, _ ->
            fold(rooms, load, typingRooms, notifications)
        }.stateIn(
            scope,
            SharingStarted.Eagerly,
            fold(
                emptyList(),
                rosterLoad.value,
                emptySet(),
                chat.notificationsInbox().value,
                suppressDiscoveryImpression = true,
            ),
        )

    // Order: analytics enter first, then best-effort hydration, then a roster fetch only when no
    // roster was supplied.
    init {
        CharacterAnalytics.screenEnter(CharacterAnalytics.SCREEN_HUB)
        hydrateRoomKindsBestEffort()
        if (roster == null) {
            refreshRoster(forceRefresh = false)
        }
        // One-shot impression once the hub has settled (first non-Loading roster load).
        scope.launch {
            // Suspends until the load leaves Loading; with a supplied roster this returns at once.
            val first = rosterLoad.first { it !is RosterLoad.Loading }
            // Ready reports its character count (12 characters gives 12); Failed reports 0.
            val total = (first as? RosterLoad.Ready)?.characters?.size ?: 0
            CharacterAnalytics.hubView(source, total)
        }
    }

    // Each call builds a new handler object; onOpen is the only per-call behaviour, and everything
    // else delegates to this view-model or its constructor callbacks.
    fun intents(onOpen: (HubRowItem) -> Unit): HubIntents = object : HubIntents {
        override fun open(item: HubRowItem) = onOpen(item)
        override fun retry() = this@CharacterHubViewModel.retry()
        // Does nothing when no header action was configured or it has no onInvoke.
        override fun headerAction() { headerAction?.onInvoke?.invoke() }
        override fun discoveryChat(card: HubDiscoveryCard) {
            // The index is read from the current state's cards; the pool size is the number of
            // unchatted roster characters seen by the last fold.
            CharacterAnalytics.discoveryChatClick(
                card.characterId, discoveryIndexOf(card), discoveryPoolIds.size,
            )
            onDiscoveryChat(card)
        }
        override fun discoverMoreCharacters() {
            CharacterAnalytics.discoveryMoreClick()
            onDiscoverMoreCharacters()
        }
        override fun discoveryCardClick(card: HubDiscoveryCard) {
            CharacterAnalytics.discoveryCardClick(
                card.characterId, discoveryIndexOf(card), discoveryPoolIds.size,
            )
            onDiscoveryCardClick(card)
        }
        override fun discoveryShuffle() = this@CharacterHubViewModel.shuffleDiscovery()
    }

    /** Position of [card] in the currently-shown discovery selection (0-based), or -1 if absent. */
    private fun discoveryIndexOf(card: HubDiscoveryCard): Int =
        state.value.discoveryCards.indexOfFirst { it.characterId == card.characterId }

    /**
     * Re-roll the discovery selection: the pool stays as-is, a NEW random trio must be chosen
     * (never the exact same characters again). Re-rolls (local only) until the trio differs from
     * [discoverySelectionIds]; a pool of ≤3 has only one possible trio, so it never changes.
     */
    fun shuffleDiscovery() {
        // The shuffle is logged even when the pool is too small to re-roll.
        CharacterAnalytics.discoveryShuffle(discoveryPool.size)
        val pool = discoveryPool
        // Three or fewer candidates allow only one trio, so the loop below could never end;
        // returning here keeps the selection and skips the tick.
        if (pool.size <= 3) return
        var next: List<String>
        do {
            next = pool.shuffled(random).take(3).map(CharacterSummary::id)
        } while (next.toSet() == discoverySelectionIds.toSet())
        discoverySelectionIds = next
        // Bumping the tick makes combine emit; fold sees an unchanged pool, keeps this new
        // selection and only rebuilds the cards.
        discoveryShuffleTick.value = discoveryShuffleTick.value + 1
    }

    /** Re-hydrates room kinds and, unless a roster was supplied, re-fetches the roster. */
    fun retry() {
        hydrateRoomKindsBestEffort()
        // A supplied roster is never refetched; only hydration is retried.
        if (roster != null) return
        // Passes forceRefresh as true to the roster source, unlike the initial load.
        refreshRoster(forceRefresh = true)
    }

    /**
     * Background, best-effort kind resolution for inbox rooms; failures are ignored. Only the
     * default [DefaultChatClient] supports it, other clients are skipped.
     */
    private fun hydrateRoomKindsBestEffort() {
        // Clients other than DefaultChatClient return here and do no work.
        val client = chat as? DefaultChatClient ?: return
        scope.launch {
            // runCatching swallows any failure so that it never reaches the scope.
            runCatching { client.hydrateRoomKinds() }
        }
    }

    private fun refreshRoster(forceRefresh: Boolean) {
        // compareAndSet claims the flag atomically; if another fetch holds it, this call neither
        // resets the state nor launches.
        if (!loading.compareAndSet(false, true)) return
        // Set before launching, so fold reports LOADING at once when there are no rows or cards.
        rosterLoad.value = RosterLoad.Loading
        scope.launch {
            try {
                // Bounded: a hung roster request ends as a failure.
                val outcome = try {
                    // On expiry withTimeout throws TimeoutCancellationException, which the outer
                    // handler turns into a failure.
                    withTimeout(ROSTER_LOAD_TIMEOUT_MS) {
                        try {
                            Result.success(rosterSource.roster(forceRefresh))
                        } catch (cancel: CancellationException) {
                            // Cancellation, including the timeout, is rethrown rather than
                            // wrapped, so scope cancellation still stops the coroutine and the
                            // timeout reaches the outer catch.
                            throw cancel
                        } catch (error: Throwable) {
                            // Any other error from the source becomes a failed result instead of
                            // escaping the coroutine.
                            Result.failure(error)
                        }
                    }
                } catch (timeout: TimeoutCancellationException) {
                    Result.failure(timeout)
                }
                // Errors and timeouts both map to Failed, and the cause is discarded.
                rosterLoad.value = if (outcome.isSuccess) {
                    RosterLoad.Ready(outcome.getOrThrow())
                } else {
                    RosterLoad.Failed
                }
            } finally {
                // Releases the flag on every exit, including cancellation, so a later retry can
                // fetch again.
                loading.set(false)
            }
        }
    }

    private fun fold(
        rooms: List<ChatRoom>,
        load: RosterLoad,
        typingRooms: Set<String>,
        notifications: NotificationsInbox?,
        // Set for the initial value computed for [stateIn], so it logs no discovery impression.
        suppressDiscoveryImpression: Boolean = false,
    ): HubState {
        // associateBy keeps the last room when several rooms share a character id.
        val roomByCharacter = rooms.associateBy(ChatRoom::characterId)
        // Loading and Failed both contribute no roster characters.
        val known = (load as? RosterLoad.Ready)?.characters ?: emptyList()
        val fromRoster = known.map { summary ->
            toRow(summary, roomByCharacter[summary.id], typingRooms)
        }
        val knownIds = known.map(CharacterSummary::id).toHashSet()
        // Rooms whose character is NOT in the roster still get a row of their own.
        val orphanRooms = rooms
            .filterNot { it.characterId in knownIds }
            .map { room -> toRow(room, typingRooms) }
        // filterHubInboxRows receives each row's room sort time, with 0 for roster characters that
        // have no room.
        val items = filterHubInboxRows(fromRoster + orphanRooms) { roomByCharacter[it.characterId]?.sortTimeMs ?: 0L }
        // Discovery = unchatted roster characters. The trio persists until the pool's membership
        // (its set of character ids) changes; only then re-roll.
        val discoveryPool = known.filter { roomByCharacter[it.id] == null }
        val discoveryPoolIds = discoveryPool.mapTo(HashSet()) { it.id }
        // Set comparison: the same ids in a new order or with changed details keep the selection,
        // while any added or removed id re-rolls. For example, starting a chat with one of the
        // three shown characters replaces the whole trio.
        if (discoveryPoolIds != this.discoveryPoolIds) {
            this.discoveryPool = discoveryPool
            this.discoveryPoolIds = discoveryPoolIds
            // take(3) on fewer than three characters keeps them all; an empty pool gives an empty
            // selection.
            discoverySelectionIds = discoveryPool.shuffled(random).take(3).map(CharacterSummary::id)
        }
        val byId = known.associateBy(CharacterSummary::id)
        // mapNotNull drops selected ids that are missing from the roster.
        val discovery = discoverySelectionIds.mapNotNull { byId[it]?.toDiscoveryCard() }
        // Logged on every fold that shows cards, including recomputes caused by room, typing or
        // notification changes. Sorting the ids before joining with "|" makes the same pool give
        // the same key regardless of set order.
        if (discovery.isNotEmpty() && !suppressDiscoveryImpression) {
            CharacterAnalytics.discoveryImpression(
                discoveryPoolIds.sorted().joinToString("|"),
                discoveryPoolIds.size,
            )
        }
        // Empty state only when BOTH the chat rows AND the discovery cards are empty.
        val phase = when {
            // The roster still loading with no rows or cards gives LOADING; a failed roster gives
            // ERROR; a Ready roster that yields no rows and no cards gives EMPTY.
            items.isEmpty() && discovery.isEmpty() -> when (load) {
                RosterLoad.Loading -> HubPhase.LOADING
                RosterLoad.Failed -> HubPhase.ERROR
                else -> HubPhase.EMPTY
            }
            else -> HubPhase.READY
        }
        // showRosterErrorBanner marks a failed reload while rows are still shown. A blank header title
        // becomes null, and without a header action the icon is 0 and the description is empty.
        return HubState(
            items = items,
            phase = phase,
            showRosterErrorBanner = load is RosterLoad.Failed && items.isNotEmpty(),
            headerVisible = showHeader,
            headerTitle = headerTitle?.trim()?.takeIf(String::isNotEmpty),
            headerActionVisible = headerAction != null,
            headerActionIconResId = headerAction?.iconResId ?: 0,
            headerActionContentDescription = headerAction?.contentDescription.orEmpty(),
            headerNotificationsVisible = notifications != null,
            headerNotificationsHasUnread = notifications?.hasUnread ?: false,
            headerNotificationsRoomId = notifications?.roomId.orEmpty(),
            discoveryVisible = discovery.isNotEmpty(),
            discoveryCards = discovery,
        )
    }

    fun observe(onState: (HubState) -> Unit): AutoCloseable {
        // Collection runs in the view-model scope, so it ends when close cancels an owned scope;
        // StateFlow delivers the current value first.
        val job = scope.launch { state.collect { onState(it) } }
        // Closing the handle cancels only this collector, and the shared state keeps running.
        return AutoCloseable { job.cancel() }
    }

    fun close() {
        CharacterAnalytics.screenLeave(CharacterAnalytics.SCREEN_HUB)
        // The leave event is logged on every call; a caller-supplied scope stays active for its
        // owner to cancel.
        if (ownsScope) scope.cancel()
    }

    private fun CharacterSummary.toDiscoveryCard(): HubDiscoveryCard = HubDiscoveryCard(
        characterId = id,
        name = name,
        avatarUrl = avatarUrl,
        avatarInitial = avatarInitialOf(name),
        portraitUrl = portraitUrl,
        roleTypeLabel = roleTypeLabelOf(roleType),
    )

    // Builds the row for a roster character, whether or not a room exists for it.
    private fun toRow(summary: CharacterSummary, room: ChatRoom?, typingRooms: Set<String>): HubRowItem {
        val name = room?.resolveDisplayName(summary.name) ?: summary.name
        // A character without a room gets the UNKNOWN kind.
        val kind = room?.kind ?: ChatRoomKind.UNKNOWN
        // Official and system rooms use the server avatar, which may be null; every other kind
        // uses the roster avatar.
        val avatarUrl = if (kind == ChatRoomKind.OFFICIAL || kind == ChatRoomKind.SYSTEM) {
            room?.serverAvatarUrl
        } else {
            summary.avatarUrl
        }
        return HubRowItem(
            characterId = summary.id,
            roomId = room?.roomId,
            name = name,
            avatarUrl = avatarUrl,
            avatarInitial = avatarInitialOf(name),
            preview = room?.let(::hubSubtitleOf).orEmpty(),
            unread = room?.unreadCount ?: 0,
            hasUnread = (room?.unreadCount ?: 0) > 0,
            chatted = room != null,
            roomKind = kind,
            typing = room?.roomId != null && room.roomId in typingRooms,
            previewTimeText = room?.let { formatHubPreviewTime(it.sortTimeMs, nowMs()) }.orEmpty(),
            showChattedChip = room != null && showChattedChip,
            systemFallbackIconRes = inboxAvatarFallbackIconRes(kind, avatarUrl, inboxAvatarFallbacks),
            hiddenFromRoomList = room?.hiddenFromRoomList ?: false,
            hasDraft = room?.draftText?.isNotBlank() == true,
            sendMarker = room?.sendMarker ?: ChatSendMarker.NONE,
        )
    }

    // Builds the row for a room whose character is not in the roster; every field comes from the
    // room, and chatted is always true.
    private fun toRow(room: ChatRoom, typingRooms: Set<String>): HubRowItem {
        val name = room.resolveDisplayName()
        return HubRowItem(
            characterId = room.characterId,
            roomId = room.roomId,
            name = name,
            avatarUrl = room.serverAvatarUrl,
            avatarInitial = avatarInitialOf(name),
            preview = hubSubtitleOf(room),
            unread = room.unreadCount,
            hasUnread = room.unreadCount > 0,
            chatted = true,
            roomKind = room.kind,
            typing = room.roomId in typingRooms,
            previewTimeText = formatHubPreviewTime(room.sortTimeMs, nowMs()),
            showChattedChip = showChattedChip,
            systemFallbackIconRes = inboxAvatarFallbackIconRes(room.kind, room.serverAvatarUrl, inboxAvatarFallbacks),
            hiddenFromRoomList = room.hiddenFromRoomList,
            hasDraft = room.draftText.isNotBlank(),
            sendMarker = room.sendMarker,
        )
    }
}
