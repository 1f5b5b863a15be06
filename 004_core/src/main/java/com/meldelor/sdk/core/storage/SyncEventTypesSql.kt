package com.meldelor.sdk.core.storage

/**
 * SQL IN-list of the event types that count towards a room's unread count.
 */
internal object SyncEventTypesSql {
    /**
     * Spliced into SQL as raw text, so each type must stay single-quoted and comma-separated.
     */
    const val UNREAD_TYPES = "'m.room.message', 'app.system.notice'"
}
