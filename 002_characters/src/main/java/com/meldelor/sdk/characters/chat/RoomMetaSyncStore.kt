/*
 * Wraps another sync store so each applied batch's room metadata also feeds a chip/menu cache and
 * a per-room callback, while cursor and known-room reads pass straight through to the wrapped
 * store.
 */
package com.meldelor.sdk.characters.chat

import com.meldelor.sdk.core.sync.SyncBatch
import com.meldelor.sdk.core.sync.SyncRoomMeta
import com.meldelor.sdk.core.sync.SyncStore

/**
 * Decorates a [SyncStore] so room metadata emitted by the delta sync engine
 * lands BOTH in the persistent [presentations] cache (cold-open painting) and
 * in [onRoomMeta] (the in-session UI cache).
 *
 * The presentation cache is written before the delegate applies the batch;
 * [onRoomMeta] is invoked afterwards. Rooms with an empty id are skipped.
 */
internal class RoomMetaSyncStore(
    private val delegate: SyncStore,
    private val presentations: RoomPresentationStore? = null,
    private val onRoomMeta: (roomId: String, meta: SyncRoomMeta) -> Unit,
) : SyncStore {

    override fun loadCursor(userKey: String): String = delegate.loadCursor(userKey)

    override fun applyBatch(userKey: String, batch: SyncBatch) {
        // When presentations is null this whole mapping is skipped; otherwise every named room in
        // the batch is upserted together as one map.
        presentations?.upsert(
            userKey,
            batch.roomMeta
                .filterKeys { it.isNotEmpty() }
                .mapValues { (_, meta) ->
                    RoomPresentation(
                        chips = meta.suggestedChips,
                        chipsTitle = meta.suggestedChipsTitle,
                        quickMenu = meta.quickMenu,
                    )
                },
        )
        // If this throws, the presentation cache already holds the batch's rows but onRoomMeta
        // runs for no room.
        delegate.applyBatch(userKey, batch)
        batch.roomMeta.forEach { (roomId, meta) ->
            if (roomId.isNotEmpty()) onRoomMeta(roomId, meta)
        }
    }

    override fun knownRoomIds(userKey: String) = delegate.knownRoomIds(userKey)
}
