package com.meldelor.sdk.characters.chat

import java.io.IOException

/**
 * Interface around the IM surface used by this SDK. The host app supplies
 * the implementation.
 */
interface ImApi {
    /**
     * Creates an IM room.
     */
    fun createRoom(request: CreateRoomRequest): CreateRoomResponse

    /**
     * Sends [body] to [roomId] with the client transaction id [txnId].
     */
    fun send(
        roomId: String,
        txnId: String,
        body: String,
    ): SendResponse

    /**
     * Grants [amount] chat quota for [characterId] using [grantToken];
     * [source] selects the grant source.
     */
    fun grantChatQuota(
        characterId: String,
        amount: Int,
        grantToken: String,
        source: QuotaGrantSource = QuotaGrantSource.AD,
    ): GrantResponse

    /**
     * Credits chat quota for [characterId] after the purchase of [packId].
     */
    fun purchaseChatQuota(
        characterId: String,
        packId: String,
        purchaseToken: String,
    ): PurchaseResponse

    /**
     * Returns the role identifiers of the drama's character roster.
     */
    fun rolesForDrama(dramaId: String): List<String>

    /**
     * Advances the room's read cursor to [fullyReadOrder].
     */
    fun markRead(
        roomId: String,
        fullyReadOrder: Long,
    )

    /**
     * Kinds of rooms the user has joined; empty by default.
     */
    fun joinedRoomKinds(): List<JoinedRoomKind> = emptyList()

    /**
     * Joined room kinds plus the notifications inbox. By default built from
     * [joinedRoomKinds] with no inbox.
     */
    fun joinedRooms(): JoinedRoomsSnapshot =
        JoinedRoomsSnapshot(
            rooms = joinedRoomKinds(),
        )

    /**
     * Files a user report and returns its report id. The default
     * implementation throws [IOException].
     */
    fun submitReport(request: ChatReportRequest): String =
        throw IOException("this ImApi does not implement submitReport (contract 0244)")

    /**
     * Best-effort touchpoint hit report.
     */
    fun reportPlayerTouchHit(report: TouchpointHitReport) {
        // No-op by default.
    }
}
