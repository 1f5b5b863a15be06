/*
 * Maps a push data map to a payload: only the im_sync_hint type yields an ImSyncHint, any other or
 * missing type yields null, and bad optional fields never reject the message.
 */
package com.meldelor.sdk.core.push

import kotlin.jvm.JvmStatic

/**
 * push data Map → [MeldelorPushPayload] 的纯解析。
 * type 未识别时返回 null；其它字段全按可选处理。
 */
internal object MeldelorPushParser {
    const val TYPE_IM_SYNC_HINT = "im_sync_hint"

    const val KEY_TYPE = "type"
    const val KEY_ROOM_ID = "roomId"
    const val KEY_UNREAD_COUNT = "unreadCount"
    const val KEY_HINT_ID = "hintId"

    @JvmStatic
    fun parse(data: Map<String, String>): MeldelorPushPayload? {
        // Fields degrade to null individually, for example unreadCount " 5 " trims to 5, "abc"
        // gives null, and a blank roomId or hintId becomes null.
        return when (data[KEY_TYPE]) {
            TYPE_IM_SYNC_HINT ->
                MeldelorPushPayload.ImSyncHint(
                    roomId = data[KEY_ROOM_ID]?.takeIf { it.isNotBlank() },
                    unreadCount = data[KEY_UNREAD_COUNT]?.trim()?.toIntOrNull(),
                    hintId = data[KEY_HINT_ID]?.takeIf { it.isNotBlank() },
                )
            else -> null
        }
    }
}
