/*
 * The default ChatClient over the Room-backed ImLocalStore, the ImApi and the quota, pending-grant,
 * room-presentation and self-identity stores. Every stream is recomputed from the store when one
 * of its tables changes (or this client changes its in-memory room facts), on the IO dispatcher.
 * Sends go out as local echoes first: "sending" until the server accepts, then "echo" until the
 * synced copy with the same txnId replaces it; a refused send is kept as "failed" for resend.
 *
 * Message content on the wire (the repo defines only `body`; this client and the stub backend use
 * the same shapes): a text message is {"body"}; an image is {"msgtype":"m.image","body":caption,
 * "url","thumbnailUrl","width","height"}; a card is {"msgtype":"app.card","body":fallback text,
 * "cardType","payload":{...}}.
 */
package com.meldelor.sdk.characters.chat

import com.meldelor.sdk.core.card.CardEnvelope
import com.meldelor.sdk.core.storage.ImEventRecord
import com.meldelor.sdk.core.storage.ImEventVisibility
import com.meldelor.sdk.core.storage.ImLocalStore
import com.meldelor.sdk.core.storage.LocalStatus
import com.meldelor.sdk.core.sync.NetworkMonitor
import com.meldelor.sdk.core.sync.SyncRoomMeta
import java.io.IOException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Every store call here passes userKey, and the remembered self id and the held grants are keyed
 * by it too. The init block registers a store listener as soon as the client is built.
 */
internal class DefaultChatClient(
    internal val userKey: String,
    internal val store: ImLocalStore,
    imApi: ImApi,
    quotaStore: QuotaStore,
    private val ownerUserId: () -> String,
    onSyncKick: (() -> Unit)?,
    private val serverTimeNoSeqMs: () -> Long,
    private val network: NetworkMonitor,
    private val scope: CoroutineScope,
    private val pendingGrantStore: PendingGrantStore,
    private val selfIdentityStore: SelfIdentityStore,
) : ChatClient {
    /**
     * These re-expose the constructor's api, quota store and sync kick as internal properties, so
     * other code in the module reaches the same instances.
     */
    internal val api: ImApi = imApi
    internal val quota: QuotaStore = quotaStore
    internal val syncKick: (() -> Unit)? = onSyncKick

    /** What the server told this client about a room beyond the store's columns. */
    private data class RoomFacts(
        val kind: ChatRoomKind? = null,
        val displayName: String? = null,
        val repliability: RoomRepliability? = null,
        val readOnly: Boolean = false,
        val chips: List<ChatSuggestedChip> = emptyList(),
        val chipsTitle: String? = null,
        val chipsDismissed: Boolean = false,
        val quickMenu: List<ChatQuickMenuItem> = emptyList(),
    )

    /**
     * Keyed by room id, and written only through editFacts, so every change also bumps the stream
     * counter. It lives in memory only and is lost with the client, apart from what
     * hydrateRoomPresentations reloads.
     */
    private val facts = ConcurrentHashMap<String, RoomFacts>()
    /**
     * Maps a room id to its character id, filled by openChatRemote and lazily by characterOf.
     */
    private val roomCharacter = ConcurrentHashMap<String, String>()
    /**
     * Stored under the resolved characterId but read in openChatIfKnown by context.roleId. The two
     * match when the server's characterId was empty or equal to the role.
     */
    private val opened = ConcurrentHashMap<String, OpenChatResult>()
    /**
     * Null until hydrateRoomKinds stores the inbox from the joined-rooms snapshot.
     */
    private val notifications = MutableStateFlow<NotificationsInbox?>(null)
    /**
     * Guards every load-edit-save of pendingGrantStore, so concurrent records, drops and attempt
     * counts can't overwrite each other's saves.
     */
    private val grantsLock = Any()
    /**
     * Volatile because the host sets it while deliver reads it on an IO thread; the default
     * listener does nothing.
     */
    @Volatile private var onQuotaExhausted: (String) -> Unit = {}

    /** Bumped on every store invalidation and every in-memory change; all streams derive from it. */
    private val changes = MutableStateFlow(0L)

    /**
     * These are the four tables the derived streams read, so any write to them makes every stream
     * recompute.
     */
    init {
        store.addInvalidationListener(
            setOf(ImLocalStore.TABLE_EVENTS, ImLocalStore.TABLE_ROOMS, ImLocalStore.TABLE_READ_CURSORS, ImLocalStore.TABLE_DRAFTS),
        ) { bump() }
    }

    /**
     * A StateFlow drops a value equal to its current one, so the counter must strictly grow for
     * each change to reach collectors. Bumps that land during a slow recompute merge into one
     * recompute of the latest state.
     */
    private fun bump() = changes.update { it + 1 }

    /**
     * A StateFlow emits its current value on collection, so compute runs once as soon as a
     * collector subscribes and again per counter value after that. Each collector runs compute
     * separately on IO, and distinctUntilChanged compares results with equals so an unchanged
     * result is not emitted again.
     */
    private fun <T> derive(compute: () -> T): Flow<T> =
        changes.map { compute() }.distinctUntilChanged().flowOn(Dispatchers.IO)

    /**
     * compute is atomic per key, so two edits of one room can't lose each other, and a missing
     * entry starts from a default RoomFacts. The bump comes after the write, so the recompute sees
     * the new facts.
     */
    private fun editFacts(roomId: String, edit: (RoomFacts) -> RoomFacts) {
        facts.compute(roomId) { _, old -> edit(old ?: RoomFacts()) }
        bump()
    }

    /** The session user's id, remembered per userKey for when no session is at hand. */
    private fun self(): String {
        // An empty string from ownerUserId means no session is at hand.
        val owner = ownerUserId()
        if (owner.isNotEmpty()) {
            // The id is saved only when it differs from the stored one, so repeated calls cost a
            // load but no write.
            if (selfIdentityStore.load(userKey) != owner) selfIdentityStore.save(userKey, owner)
            return owner
        }
        // With no session and nothing stored this returns an empty string, and a message then
        // counts as fromMe only if its sender is also empty.
        return selfIdentityStore.load(userKey).orEmpty()
    }

    /** The character behind a room: known from openChat, else the first peer who wrote in it. */
    private fun characterOf(roomId: String, self: String = self()): String = roomCharacter[roomId]
        ?: store.timeline(userKey, roomId)
            .firstOrNull { it.type == MESSAGE && it.sender != self && it.sender.isNotEmpty() }
            ?.sender?.also { roomCharacter[roomId] = it }
        ?: roomId

    // ---------------------------------------------------------------- streams

    override fun rooms(): Flow<List<ChatRoom>> = derive { buildRooms(self()) }

    /**
     * Store columns win over in-memory facts for kind and display name, and the facts alone supply
     * repliability, read-only state, chips and quick menu.
     */
    private fun buildRooms(self: String): List<ChatRoom> {
        val drafts = store.drafts(userKey)
        return store.rooms(userKey).map { record ->
            val roomId = record.roomId
            val f = facts[roomId] ?: RoomFacts()
            val draft = drafts[roomId]
            // A failed outbound message outranks a pending one, so a room with both shows FAILED.
            val marker = when {
                store.hasFailedOutbound(userKey, roomId) -> ChatSendMarker.FAILED
                store.latestPendingOutbound(userKey, roomId) != null -> ChatSendMarker.SENDING
                else -> ChatSendMarker.NONE
            }
            // The kind falls back from the record to the facts and then to UNKNOWN, so a null
            // record kind with no facts gives UNKNOWN. Dismissed chips are hidden but kept, so
            // onSyncRoomMeta can show them again by clearing the flag. The preview is empty when
            // the latest message has no string body.
            ChatRoom(
                roomId = roomId,
                characterId = characterOf(roomId, self),
                lastMessagePreview = store.latestMessage(userKey, roomId)?.let { it.content["body"] as? String }.orEmpty(),
                unreadCount = store.unreadCount(userKey, roomId, self),
                updatedAtMs = record.updatedAt,
                kind = record.kind?.let(ChatRoomKind::fromWire) ?: f.kind ?: ChatRoomKind.UNKNOWN,
                canCompose = !f.readOnly,
                serverRepliable = f.repliability?.repliable,
                notRepliableHint = f.repliability?.hint,
                serverDisplayName = record.displayName ?: f.displayName,
                serverAvatarUrl = record.avatarUrl,
                hiddenFromRoomList = record.hiddenFromRoomList ?: false,
                suggestedChips = if (f.chipsDismissed) emptyList() else f.chips,
                quickMenu = f.quickMenu,
                suggestedChipsTitle = f.chipsTitle,
                draftText = draft?.body.orEmpty(),
                draftUpdatedAtMs = draft?.updatedAtMs ?: 0L,
                sendMarker = marker,
            )
        }
    }

    override fun notificationsInbox(): StateFlow<NotificationsInbox?> = notifications.asStateFlow()

    /**
     * The event types are filtered before mapping, and self is read once per recompute, not once
     * per message.
     */
    override fun timeline(roomId: String): Flow<List<ChatMessage>> = derive {
        val self = self()
        store.timeline(userKey, roomId)
            .filter { ImEventVisibility.timelineVisible(it.type) }
            .map { toMessage(it, self) }
    }

    /**
     * A card is checked before an image, and either needs a MESSAGE event with the matching
     * msgtype. A card also needs a non-blank cardType, and an image a non-blank url. Otherwise a
     * MESSAGE falls back to TEXT; for example, msgtype app.card with a blank cardType shows as a
     * plain text message.
     */
    private fun toMessage(e: ImEventRecord, self: String): ChatMessage {
        val body = e.content["body"] as? String ?: ""
        val card = if (e.type == MESSAGE && e.content["msgtype"] == MSGTYPE_CARD) cardOf(e.content, body) else null
        val image = if (e.type == MESSAGE && e.content["msgtype"] == MSGTYPE_IMAGE) imageOf(e.content, body) else null
        val kind = when {
            card != null -> MessageKind.CARD
            image != null -> MessageKind.IMAGE
            e.type == MESSAGE || e.type == ImEventVisibility.AGENT_HOOK -> MessageKind.TEXT
            e.type == SYSTEM_NOTICE -> MessageKind.SYSTEM
            else -> MessageKind.UNKNOWN
        }
        return ChatMessage(
            eventId = e.eventId,
            roomId = e.roomId,
            sender = e.sender,
            fromMe = e.sender == self,
            type = e.type,
            body = body,
            streamOrder = e.streamOrder,
            timestampMs = e.originServerTs,
            txnId = e.txnId,
            status = when (e.localStatus) {
                // ECHO also shows as SENDING, so a message the server has accepted still looks in
                // flight until its synced copy replaces the echo.
                LocalStatus.FAILED -> MessageStatus.FAILED
                LocalStatus.SENDING, LocalStatus.ECHO -> MessageStatus.SENDING
                else -> MessageStatus.SYNCED
            },
            card = card,
            kind = kind,
            image = image,
        )
    }

    @Suppress("UNCHECKED_CAST")
    private fun cardOf(content: Map<String, Any?>, body: String): CardEnvelope? {
        // A missing or blank cardType means no card, and a payload that is not a map becomes an
        // empty map instead of failing.
        val cardType = (content["cardType"] as? String)?.takeIf { it.isNotBlank() } ?: return null
        return CardEnvelope(cardType, body, content["payload"] as? Map<String, Any?> ?: emptyMap())
    }

    private fun imageOf(content: Map<String, Any?>, body: String): ChatImage? {
        // Width and height accept any Number, so 640.0 from JSON becomes 640, and a non-number
        // becomes null.
        val url = (content["url"] as? String)?.takeIf { it.isNotBlank() } ?: return null
        return ChatImage(
            url = url,
            thumbnailUrl = content["thumbnailUrl"] as? String,
            width = (content["width"] as? Number)?.toInt(),
            height = (content["height"] as? Number)?.toInt(),
            caption = body,
        )
    }

    /**
     * This recomputes on every change in any room, not just this one.
     */
    override fun unreadCount(roomId: String): Flow<Int> = derive { store.unreadCount(userKey, roomId, self()) }

    /**
     * derive recomputes only on store changes. expireOnTimeout receives the same clock and sample
     * function, so it can sample again without a store change, and flowOn moves both stages to IO.
     */
    override fun typing(roomId: String): Flow<TypingIndicator> {
        val sample = { deriveTypingSnapshot(store.timeline(userKey, roomId), serverTimeNoSeqMs(), self()) }
        return derive(sample).expireOnTimeout(serverTimeNoSeqMs, sample).flowOn(Dispatchers.IO)
    }

    /**
     * Each recompute reads every room's full timeline, so the cost grows with the number of rooms
     * and the history.
     */
    override fun typingRooms(): Flow<Set<String>> {
        val sample = {
            val timelines = store.rooms(userKey).map { it.roomId to store.timeline(userKey, it.roomId) }
            deriveTypingRoomsSnapshot(timelines, serverTimeNoSeqMs(), self())
        }
        return derive(sample).expireOnTimeout(serverTimeNoSeqMs, sample).flowOn(Dispatchers.IO)
    }

    override fun streaming(roomId: String): Flow<List<AgentStreamingBubble>> {
        val sample = { deriveStreamsSnapshot(store.timeline(userKey, roomId), serverTimeNoSeqMs(), self()) }
        // This uses the same sampling as typing, with a throttle stage added before the dispatcher
        // switch, so all three stages run on IO.
        return derive(sample).expireOnTimeout(serverTimeNoSeqMs, sample)
            .throttleLatest(STREAMING_RENDER_INTERVAL_MS)
            .flowOn(Dispatchers.IO)
    }

    /**
     * Built on rooms(), so each collector runs its own full room-list build. The sum is
     * de-duplicated separately, because it can stay the same while rooms change.
     */
    override fun totalUnread(): Flow<Int> = rooms().map { rooms -> rooms.sumOf { it.unreadCount } }.distinctUntilChanged()

    override fun quota(characterId: String): Flow<ChatQuota?> = quota.observe(characterId)

    override fun adGrantsRemainingToday(): Flow<Int?> = quota.observeAdGrantsRemainingToday()

    /**
     * The current state is sent before the observer registers, and distinctUntilChanged removes a
     * repeat if the observer reports the same value at once. awaitClose cancels the registration
     * when the collector leaves.
     */
    override fun connectivity(): Flow<Boolean> = callbackFlow {
        trySend(network.isOnline)
        val registration = network.observe { trySend(it) }
        awaitClose { registration.cancel() }
    }.distinctUntilChanged()

    /**
     * runCatching swallows any failure of the background refetch. The immediate bump makes streams
     * recompute from what is already stored, without waiting for sync.
     */
    override fun refresh() {
        syncKick?.invoke()
        scope.launch { runCatching { hydrateRoomKinds() } }
        bump()
    }

    // ---------------------------------------------------------------- rooms

    override suspend fun openChat(context: ChatContext): OpenChatResult = openChatRemote(context)

    /**
     * Answers from memory without a network call, reusing the cached result with the caller's
     * context and a fresh quota snapshot. It returns null until openChatRemote has run for that
     * id.
     */
    override fun openChatIfKnown(context: ChatContext): OpenChatResult? =
        opened[context.roleId]?.let { it.copy(context = context, quota = quota.snapshot(it.characterId)) }

    internal suspend fun openChatRemote(context: ChatContext): OpenChatResult {
        val resp = withContext(Dispatchers.IO) {
            // Nothing is recorded until this call returns, so if it throws, the maps, the quota
            // and the facts stay untouched.
            api.createRoom(CreateRoomRequest(characterId = context.roleId, dramaId = context.dramaId, context = context.toWireMap()))
        }
        // An empty server characterId falls back to the requested role, so roleId r1 with an empty
        // characterId maps the room to r1.
        val characterId = resp.characterId.ifEmpty { context.roleId }
        roomCharacter[resp.roomId] = characterId
        quota.update(characterId, resp.quotaRemaining, resp.quotaUnlimited)
        // A blank displayName, or a null repliability, chips list, title or quickMenu, keeps the
        // earlier value. The kind is always replaced by resp.kind as it is.
        editFacts(resp.roomId) { f ->
            f.copy(
                kind = resp.kind,
                displayName = resp.displayName.ifBlank { null } ?: f.displayName,
                repliability = resp.repliability ?: f.repliability,
                chips = resp.suggestedChips?.map { ChatSuggestedChip(it.id, it.text, it.sendText) } ?: f.chips,
                chipsTitle = resp.suggestedChipsTitle ?: f.chipsTitle,
                quickMenu = resp.quickMenu?.map { ChatQuickMenuItem(it.id, it.display, it.sendText, it.icon) } ?: f.quickMenu,
            )
        }
        // The sync kick comes after the facts and quota are stored, so the sync it starts finds
        // the room's character already known.
        syncKick?.invoke()
        val result = OpenChatResult(
            roomId = resp.roomId,
            characterId = characterId,
            created = resp.created,
            displayName = resp.displayName,
            quota = quota.snapshot(characterId),
            context = context,
            kind = resp.kind,
            serverDisplayName = resp.displayName.ifBlank { null },
        )
        // Stored only after the result is complete, so openChatIfKnown never sees a half-built
        // result.
        opened[characterId] = result
        return result
    }

    internal fun onSyncRoomMeta(roomId: String, meta: SyncRoomMeta) {
        editFacts(roomId) { f ->
            val chipsChanged = meta.suggestedChips.isNotEmpty() || meta.suggestedChipsTitle != null
            f.copy(
                chips = if (chipsChanged) meta.suggestedChips.map { ChatSuggestedChip(it.id, it.text, it.sendText) } else f.chips,
                chipsTitle = meta.suggestedChipsTitle ?: f.chipsTitle,
                chipsDismissed = if (chipsChanged) false else f.chipsDismissed,
                quickMenu = if (meta.quickMenu.isNotEmpty()) meta.quickMenu.map { ChatQuickMenuItem(it.id, it.display, it.sendText, it.icon) } else f.quickMenu,
            )
        }
    }

    /**
     * For every saved room this overwrites the chips, the title (even with null) and the quick
     * menu. Kind, name and dismissal are left alone, and each room bumps once.
     */
    internal fun hydrateRoomPresentations(presentations: RoomPresentationStore) {
        presentations.load(userKey).forEach { (roomId, p) ->
            editFacts(roomId) { f ->
                f.copy(
                    chips = p.chips.map { ChatSuggestedChip(it.id, it.text, it.sendText) },
                    chipsTitle = p.chipsTitle,
                    quickMenu = p.quickMenu.map { ChatQuickMenuItem(it.id, it.display, it.sendText, it.icon) },
                )
            }
        }
    }

    /**
     * Each room's avatar write hits the rooms table and so triggers a recompute of its own. Rooms
     * missing from the snapshot keep their old facts. The inbox is set only after the loop, so a
     * failure partway through leaves it unchanged.
     */
    internal suspend fun hydrateRoomKinds() {
        val snapshot = withContext(Dispatchers.IO) { api.joinedRooms() }
        for (room in snapshot.rooms) {
            withContext(Dispatchers.IO) { store.updateRoomAvatarUrl(userKey, room.roomId, room.avatarUrl) }
            editFacts(room.roomId) { f ->
                f.copy(
                    kind = room.kind,
                    displayName = room.displayName ?: f.displayName,
                    repliability = room.repliability ?: f.repliability,
                )
            }
        }
        notifications.value = snapshot.notifications
    }

    /**
     * Resolves the character of every stored room up front, so roomCharacter is filled before the
     * first list is built, then bumps once.
     */
    internal suspend fun warmRoomIndex() = withContext(Dispatchers.IO) {
        val self = self()
        store.rooms(userKey).forEach { characterOf(it.roomId, self) }
        bump()
    }

    // ---------------------------------------------------------------- sending

    override suspend fun send(roomId: String, text: String): SendOutcome {
        // Each send gets a new random txnId, and the echo carries it so that the synced copy can
        // replace the echo.
        val txnId = UUID.randomUUID().toString()
        // The echo is stored before any network call, so it shows at once and stays in
        // pendingSends if delivery never settles. The draft is cleared in the same IO block.
        val echo = withContext(Dispatchers.IO) {
            store.appendLocalEcho(userKey, roomId, self(), txnId, mapOf("body" to text), LocalStatus.SENDING)
                .also { clearDraft(roomId) }
        }
        return deliver(roomId, txnId, text, echo.eventId)
    }

    override suspend fun resend(txnId: String): SendOutcome {
        // Only a send still in pendingSends can be resent; an unknown txnId fails without a
        // network call.
        val pending = withContext(Dispatchers.IO) { store.pendingSends(userKey).firstOrNull { it.txnId == txnId } }
            ?: return SendOutcome.Failed(txnId, IllegalStateException("no pending send with txnId $txnId"))
        // Put back to SENDING first so the UI shows progress, which also makes resumePendingSends
        // pick it up.
        withContext(Dispatchers.IO) { store.updateLocalStatus(userKey, pending.eventId, LocalStatus.SENDING) }
        return deliver(pending.roomId, txnId, pending.content["body"] as? String ?: "", pending.eventId)
    }

    internal suspend fun resumePendingSends() {
        // Only SENDING echoes are retried; FAILED ones wait for an explicit resend, and an echo
        // without a txnId is skipped.
        val sending = withContext(Dispatchers.IO) { store.pendingSends(userKey) }.filter { it.localStatus == LocalStatus.SENDING }
        // The sends go one at a time, and an exception that deliver does not catch stops the rest
        // of them.
        for (e in sending) deliver(e.roomId, e.txnId ?: continue, e.content["body"] as? String ?: "", e.eventId)
    }

    /** Sends an echo already in the store and settles its status from the server's answer. */
    private suspend fun deliver(roomId: String, txnId: String, body: String, echoId: String): SendOutcome =
        withContext(Dispatchers.IO) {
            try {
                val resp = api.send(roomId, txnId, body)
                // Success moves the echo to ECHO, not synced, and it stays that way until sync
                // delivers the event with the same txnId, which the kick below hastens.
                store.updateLocalStatus(userKey, echoId, LocalStatus.ECHO)
                syncKick?.invoke()
                SendOutcome.Sent(resp.eventId, resp.streamOrder, txnId)
            } catch (e: ImQuotaExhaustedException) {
                store.updateLocalStatus(userKey, echoId, LocalStatus.FAILED)
                val characterId = characterOf(roomId)
                quota.update(characterId, 0, false)
                onQuotaExhausted(characterId)
                SendOutcome.QuotaExhausted(characterId)
            } catch (e: ImSystemReadOnlyException) {
                store.updateLocalStatus(userKey, echoId, LocalStatus.FAILED)
                editFacts(roomId) { it.copy(readOnly = true) }
                SendOutcome.ReadOnlyRoom(roomId)
            } catch (e: IOException) {
                store.updateLocalStatus(userKey, echoId, LocalStatus.FAILED)
                SendOutcome.Failed(txnId, e)
            }
        }

    /**
     * The cursor is written dirty first, so the unread count drops at once even offline, and only
     * the server's acknowledgement clears the dirty flag.
     */
    override suspend fun markRead(roomId: String, uptoStreamOrder: Long) = withContext(Dispatchers.IO) {
        store.markRead(userKey, roomId, uptoStreamOrder, dirty = true)
        try {
            api.markRead(roomId, uptoStreamOrder)
            store.markRead(userKey, roomId, uptoStreamOrder, dirty = false)
        } catch (_: IOException) {
            // The cursor stays dirty; the local read state already counts.
        }
    }

    override suspend fun draft(roomId: String): String? = withContext(Dispatchers.IO) { store.draft(userKey, roomId) }

    override suspend fun saveDraft(roomId: String, text: String) = withContext(Dispatchers.IO) {
        // The draft timestamp comes from the device clock, not server time.
        store.saveDraft(userKey, roomId, text, System.currentTimeMillis())
    }

    /**
     * The chips stay hidden until a sync brings chips or a title again, because onSyncRoomMeta
     * then clears the flag.
     */
    override fun dismissSuggestedChips(roomId: String) = editFacts(roomId) { it.copy(chipsDismissed = true) }

    override fun acknowledgeNotificationsInbox(roomId: String) {
        // Only an inbox for this very room is cleared, and any other value is left as it is.
        val inbox = notifications.value ?: return
        if (inbox.roomId != roomId) return
        notifications.value = inbox.copy(unreadCount = 0, hasUnread = false)
    }

    // ---------------------------------------------------------------- quota

    override suspend fun grantChatQuota(characterId: String, amount: Int, hostToken: String, source: QuotaGrantSource): ChatQuota? =
        grantChatQuotaDetailed(characterId, amount, hostToken, source)?.quota

    override suspend fun grantChatQuotaDetailed(
        characterId: String,
        amount: Int,
        hostToken: String,
        source: QuotaGrantSource,
    ): ChatQuotaGrant? = try {
        // This calls a different overload that takes source first, and an IOException from it
        // becomes null.
        withContext(Dispatchers.IO) { grantChatQuotaDetailed(source, characterId, amount, hostToken) }
    } catch (_: IOException) {
        null
    }

    override suspend fun purchaseChatQuota(characterId: String, packId: String, purchaseToken: String): PurchaseResponse? = try {
        // The quota is updated and the sync kicked only on success, and an IOException returns
        // null with the quota untouched.
        withContext(Dispatchers.IO) { api.purchaseChatQuota(characterId, packId, purchaseToken) }.also {
            quota.update(characterId, it.quotaRemaining, it.quotaUnlimited)
            syncKick?.invoke()
        }
    } catch (_: IOException) {
        null
    }

    /** Keeps a grant the host has been paid for until the server takes it (see [deliverPendingGrants]). */
    override fun recordPaidGrant(characterId: String, amount: Int, hostToken: String, source: QuotaGrantSource) {
        val grant = PendingChatQuotaGrant(hostToken, characterId, amount, source, System.currentTimeMillis())
        // Recording the same hostToken again replaces the old entry rather than adding another,
        // and only the newest MAX_PENDING_GRANTS survive. If the cap were 3 with 3 held, a new
        // grant would push out the oldest.
        editPendingGrants { held -> (held.filterNot { it.hostToken == hostToken } + grant).takeLast(MAX_PENDING_GRANTS) }
        // The grant is saved before delivery is launched, so a failed delivery leaves it held.
        scope.launch { deliverPendingGrants() }
    }

    /**
     * It reads under the same lock as the edits, so it never overlaps a load-edit-save.
     */
    override fun pendingGrants(): List<PendingChatQuotaGrant> = synchronized(grantsLock) { pendingGrantStore.load(userKey) }

    internal fun dropPendingGrant(hostToken: String) = editPendingGrants { held -> held.filterNot { it.hostToken == hostToken } }

    /** Loads, changes and saves the held grants as one step. */
    private fun editPendingGrants(edit: (List<PendingChatQuotaGrant>) -> List<PendingChatQuotaGrant>) {
        // Load, edit and save happen in one hold of the lock, so two edits never start from the
        // same loaded list.
        synchronized(grantsLock) { pendingGrantStore.save(userKey, edit(pendingGrantStore.load(userKey))) }
    }

    /** Tries each held grant once: expired ones are dropped, refused ones kept with one more attempt. */
    override suspend fun deliverPendingGrants(): PendingGrantDelivery? {
        // Works on a snapshot, so grants recorded while this runs wait for the next call.
        val held = pendingGrants()
        if (held.isEmpty()) return PendingGrantDelivery.NOTHING
        val now = System.currentTimeMillis()
        val delivered = mutableListOf<String>()
        val expired = mutableListOf<String>()
        val retained = mutableListOf<String>()
        for (grant in held) {
            when {
                grant.isExpired(now) -> {
                    // Expired grants are removed without any server call.
                    dropPendingGrant(grant.hostToken)
                    expired += grant.hostToken
                }
                // A non-null answer counts as delivered; this loop does not itself remove the
                // grant from the store.
                grantChatQuotaDetailed(grant.characterId, grant.amount, grant.hostToken, grant.source) != null ->
                    delivered += grant.hostToken
                else -> {
                    // The attempt count is raised on a freshly loaded list matched by hostToken,
                    // so changes made meanwhile are kept.
                    editPendingGrants { held -> held.map { if (it.hostToken == grant.hostToken) it.copy(attempts = it.attempts + 1) else it } }
                    retained += grant.hostToken
                }
            }
        }
        // Each held grant ends up in exactly one of the three lists.
        return PendingGrantDelivery(delivered, expired, retained)
    }

    /**
     * Replaces any earlier listener, and deliver calls it from the IO dispatcher.
     */
    override fun setOnQuotaExhausted(listener: (characterId: String) -> Unit) {
        onQuotaExhausted = listener
    }

    // ---------------------------------------------------------------- drama, touchpoints, reports

    override suspend fun rolesForDrama(dramaId: String): List<String> = withContext(Dispatchers.IO) { api.rolesForDrama(dramaId) }

    /**
     * Decides how the hit shows and reports it. An inbox-only hit leaves the hook as a message in
     * the character's room, so that room is opened first and synced after the report.
     */
    override suspend fun touchpointFired(hit: TouchpointHit): TouchpointAction {
        val action = touchpointActionOf(hit)
        // A Dropped action returns before anything is opened or reported.
        val mode = when (action) {
            is TouchpointAction.Sheet -> TouchpointAction.MODE_SHEET
            is TouchpointAction.InboxOnly -> TouchpointAction.MODE_INBOX_ONLY
            is TouchpointAction.AvatarBadge -> TouchpointAction.MODE_AVATAR_BADGE
            is TouchpointAction.Dropped -> return action
        }
        if (action is TouchpointAction.InboxOnly) {
            openChatQuietly(ChatContext(hit.characterId, hit.dramaId, hit.episodeId, source = ChatSource.HOTSPOT))
        }
        // The plan carries the mode string and whether the hit was inbox-only.
        withContext(Dispatchers.IO) { reportTouchpointHit(TouchpointReportPlan(mode, action is TouchpointAction.InboxOnly), hit) }
        return action
    }

    override suspend fun submitReport(target: ChatReportTarget, reason: ChatReportReason, detail: String): ChatReportOutcome = try {
        withContext(Dispatchers.IO) { api.submitReport(ChatReportRequest(target.roomId, target.eventId, reason, detail)) }
        ChatReportOutcome.SUBMITTED
    } catch (e: CancellationException) {
        throw e
    } catch (_: ImReportDuplicateException) {
        ChatReportOutcome.DUPLICATE
    } catch (_: ImReportUnknownRoomException) {
        ChatReportOutcome.UNKNOWN_ROOM
    } catch (_: Exception) {
        ChatReportOutcome.FAILED
    }

    /**
     * These are the event types and msgtypes matched by toMessage and characterOf.
     */
    private companion object {
        const val MESSAGE = "m.room.message"
        const val SYSTEM_NOTICE = "app.system.notice"
        const val MSGTYPE_IMAGE = "m.image"
        const val MSGTYPE_CARD = "app.card"
    }
}
