package com.meldelor.sdk.core.sync

/** Known sync event type identifiers. */
object SyncEventTypes {

    /** `m.room.message` — a room message. */
    const val ROOM_MESSAGE = "m.room.message"

    /** `app.quota.update` — per-character quota snapshot. */
    const val QUOTA_UPDATE = "app.quota.update"

    /** `app.agent.typing` — agent typing indicator. */
    const val AGENT_TYPING = "app.agent.typing"
}
