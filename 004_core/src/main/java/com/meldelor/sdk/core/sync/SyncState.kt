/*
 * Enumerates the six states a sync process can report.
 */
package com.meldelor.sdk.core.sync

enum class SyncState { IDLE, CATCHING_UP, POLLING, BACKOFF, WAITING_NETWORK, STOPPED }
