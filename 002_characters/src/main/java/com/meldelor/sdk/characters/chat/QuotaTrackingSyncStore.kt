/*
 * Wraps a SyncStore, forwards every call to the delegate, and records the quota watermark whenever
 * a cursor is loaded. Each applied batch goes to the delegate first, then its quotas are offered
 * to QuotaStore against that recorded watermark.
 */
package com.meldelor.sdk.characters.chat

import com.meldelor.sdk.core.sync.SyncBatch
import com.meldelor.sdk.core.sync.SyncStore
import java.util.concurrent.atomic.AtomicLong

/**
 * Decorates a sync store so paged sync batches cannot apply stale quotas
 * over newer local quota writes.
 */
internal class QuotaTrackingSyncStore(
    private val delegate: SyncStore,
    private val quota: QuotaStore,
) : SyncStore by delegate {

    /**
     * Starts at the watermark taken at construction, so a batch applied before any loadCursor call
     * is compared against that value.
     */
    private val watermarkAtRequest = AtomicLong(quota.authorityWatermark())

    override fun loadCursor(userKey: String): String {
        val cursor = delegate.loadCursor(userKey)
        watermarkAtRequest.set(quota.authorityWatermark())
        return cursor
    }

    override fun applyBatch(userKey: String, batch: SyncBatch) {
        delegate.applyBatch(userKey, batch)
        quota.applySyncSnapshot(
            watermark = watermarkAtRequest.get(),
            quotasByCharacter = batch.quotasByCharacter,
            adGrantsRemainingToday = batch.adGrantsRemainingToday,
        )
    }
}
