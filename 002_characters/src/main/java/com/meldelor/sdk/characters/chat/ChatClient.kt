/*
 * Declares the chat backend contract that a chat UI reads from and writes to. Observable state
 * comes out as Flows keyed by room or character id, and actions that reach the backend are suspend
 * functions returning outcome types. Many members have default bodies that return inert values
 * (null, empty, FAILED, NOTHING) or do nothing, so an implementer must supply only the abstract
 * members. openChatIfKnown is a synchronous shortcut: callers try it first and fall back to the
 * suspending openChat on null. The quota grant members share their parameters, and source defaults
 * to AD.
 */
package com.meldelor.sdk.characters.chat

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flowOf

public interface ChatClient {
    public fun rooms(): Flow<List<ChatRoom>>

    /**
     * The notifications inbox. The default is an inert inbox that never holds a value,
     * so implementations that predate this surface keep compiling.
     */
    public fun notificationsInbox(): StateFlow<NotificationsInbox?> = noNotificationsInbox

    /**
     * The per-room streams are keyed by the same roomId that send, markRead, draft and saveDraft
     * take.
     */
    public fun timeline(roomId: String): Flow<List<ChatMessage>>

    public fun unreadCount(roomId: String): Flow<Int>

    /** The typing indicator for [roomId]. */
    public fun typing(roomId: String): Flow<TypingIndicator>

    /**
     * The set of room ids that currently carry a typing indicator, for surfaces that
     * show per-row indicators across several rooms. Default: always empty.
     */
    public fun typingRooms(): Flow<Set<String>> = flowOf(emptySet())

    /** The streaming agent replies for [roomId]. */
    public fun streaming(roomId: String): Flow<List<AgentStreamingBubble>>

    /** The unread total across all rooms. */
    public fun totalUnread(): Flow<Int>

    /**
     * The element type is nullable, so collectors must handle a null emission as well as a
     * ChatQuota.
     */
    public fun quota(characterId: String): Flow<ChatQuota?>

    /** The number of ad grants remaining for today. */
    public fun adGrantsRemainingToday(): Flow<Int?>

    /**
     * This has no default body, so every implementation must provide the connectivity stream.
     */
    public fun connectivity(): Flow<Boolean>

    /**
     * It neither suspends nor returns anything, so the result of any reload it starts can be seen
     * only through the Flows above.
     */
    public fun refresh()

    /**
     * This suspends until an OpenChatResult exists. openChatIfKnown is the non-suspending path
     * that callers check before this one.
     */
    public suspend fun openChat(context: ChatContext): OpenChatResult

    /**
     * The non-suspending counterpart of [openChat]: returns an already known result for
     * [context], or `null` when there is none, in which case the caller falls through to
     * [openChat]. Default never hits.
     */
    public fun openChatIfKnown(context: ChatContext): OpenChatResult? = null

    /**
     * The returned SendOutcome is the only report of this send. A failed message is retried later
     * through resend by its txnId.
     */
    public suspend fun send(
        roomId: String,
        text: String,
    ): SendOutcome

    /** Re-attempts a failed outbound message using its original [txnId]. */
    public suspend fun resend(txnId: String): SendOutcome

    /**
     * uptoStreamOrder is a Long position in the room's timeline, the same shape that
     * ChatComposerIntents.markReadTo receives.
     */
    public suspend fun markRead(
        roomId: String,
        uptoStreamOrder: Long,
    )

    /** This room's saved composer draft. Default: an empty draft, never persisted. */
    public suspend fun draft(roomId: String): String? = ""

    /** Persists this room's composer draft. No-op default. */
    public suspend fun saveDraft(
        roomId: String,
        text: String,
    ) {
    }

    /** Dismisses this room's suggested chips. No-op default. */
    public fun dismissSuggestedChips(roomId: String) {
    }

    /** Acknowledges the notifications inbox for [roomId]. No-op default. */
    public fun acknowledgeNotificationsInbox(roomId: String) {
    }

    /** Grants [amount] of chat quota for [characterId]. */
    public suspend fun grantChatQuota(
        characterId: String,
        amount: Int,
        hostToken: String,
        source: QuotaGrantSource = QuotaGrantSource.AD,
    ): ChatQuota?

    /** Like [grantChatQuota] but returns a detailed [ChatQuotaGrant]. */
    public suspend fun grantChatQuotaDetailed(
        characterId: String,
        amount: Int,
        hostToken: String,
        source: QuotaGrantSource = QuotaGrantSource.AD,
    ): ChatQuotaGrant?

    /** Redeems a store purchase of [packId] for [characterId] using [purchaseToken]. */
    public suspend fun purchaseChatQuota(
        characterId: String,
        packId: String,
        purchaseToken: String,
    ): PurchaseResponse?

    /** Records a paid quota grant. No-op default. */
    public fun recordPaidGrant(
        characterId: String,
        amount: Int,
        hostToken: String,
        source: QuotaGrantSource = QuotaGrantSource.AD,
    ) {
    }

    /**
     * Delivers the held pending grants. Default reports [PendingGrantDelivery.NOTHING].
     */
    public suspend fun deliverPendingGrants(): PendingGrantDelivery? = PendingGrantDelivery.NOTHING

    /** The currently held pending quota grants. Default: none. */
    public fun pendingGrants(): List<PendingChatQuotaGrant> = emptyList()

    /**
     * Unlike most lookups here, this has no default, so implementers must supply it.
     */
    public suspend fun rolesForDrama(dramaId: String): List<String>

    /** Fires a touchpoint upstream and returns the resulting action. */
    public suspend fun touchpointFired(hit: TouchpointHit): TouchpointAction

    /** Submits a user report. Default: [ChatReportOutcome.FAILED]. */
    public suspend fun submitReport(
        target: ChatReportTarget,
        reason: ChatReportReason,
        detail: String,
    ): ChatReportOutcome = ChatReportOutcome.FAILED

    /** Registers a listener fired with the id of a character whose chat quota ran out. */
    public fun setOnQuotaExhausted(listener: (characterId: String) -> Unit)
}
