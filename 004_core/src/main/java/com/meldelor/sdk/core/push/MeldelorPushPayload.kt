package com.meldelor.sdk.core.push

/**
 * meldelor 推送的解析结果。
 */
public sealed interface MeldelorPushPayload {
    /**
     * IM 有更新——宿主应尽快触发一次消息同步（[MeldelorPush.requestSync]）。
     *
     * @property roomId 有更新的房间 id；空白时为 null
     * @property unreadCount 建议的总未读数；无法解析为 Int 时为 null
     * @property hintId 提示 id，由 [MeldelorPush.requestSync] 转交同步执行端；空白时为 null
     */
    public data class ImSyncHint(
        val roomId: String?,
        val unreadCount: Int?,
        val hintId: String?,
    ) : MeldelorPushPayload
}
