/*
 * Holds one chat room as an immutable value: server-sent flags for repliability, display name,
 * avatar, list visibility and quick actions, plus the local draft and send marker. Its two derived
 * members, display name resolution and the inbox sort time, read only these fields.
 */
package com.meldelor.sdk.characters.chat

/**
 * Only the first five fields are required; every other field has a default. With no draft,
 * draftUpdatedAtMs stays 0, so sortTimeMs equals updatedAtMs. For example, updatedAtMs 1000 with
 * draftUpdatedAtMs 1500 sorts at 1500. A serverDisplayName of only spaces trims to empty and
 * yields to hostName.
 */
data class ChatRoom(
    val roomId: String,
    val characterId: String,
    val lastMessagePreview: String,
    val unreadCount: Int,
    val updatedAtMs: Long,
    val kind: ChatRoomKind = ChatRoomKind.UNKNOWN,
    val canCompose: Boolean = true,
    /**
     * 服务端下发的「可不可回」。
     *
     * - `true`  = 可回。
     * - `false` = 不可回。
     * - `null`  = 未知（服务端没下这个字段）→ 由 [ChatRoomKind.composingFallbackWhenServerSilent] 兜底。
     */
    val serverRepliable: Boolean? = null,
    /** 不可回时的提示文案；可空。 */
    val notRepliableHint: String? = null,
    /**
     * 仅服务端返回的展示名。为空则 [resolveDisplayName] 退化到 hostName / [characterId]。
     * 不和 [kind] 耦合——展示名归展示名，类型归类型。
     */
    val serverDisplayName: String? = null,
    /** 服务端下发的头像 URL。 */
    val serverAvatarUrl: String? = null,
    /** 服务端下发的「列表不出现」：`true` = 不渲染进房列；`false`/缺省 = 正常进列。 */
    val hiddenFromRoomList: Boolean = false,
    /** 首轮快捷按钮。 */
    val suggestedChips: List<ChatSuggestedChip> = emptyList(),
    /** 输入框快捷菜单项；默认为空。 */
    val quickMenu: List<ChatQuickMenuItem> = emptyList(),
    /** [suggestedChips] 上方的提示文案；可空。 */
    val suggestedChipsTitle: String? = null,
    /** 长期草稿：非空代表该房间有待发文本。 */
    val draftText: String = "",
    /** [draftText] 最后写入时刻（ms）。 */
    val draftUpdatedAtMs: Long = 0L,
    /** 末条会话消息发送标记。 */
    val sendMarker: ChatSendMarker = ChatSendMarker.NONE,
) {
    /**
     * 列表主显名入口。
     *
     * 优先级：服务端下发 [serverDisplayName]（去空白后非空）→ 传入的 hostName（去空白后非空）→ [characterId] 字面量。
     */
    fun resolveDisplayName(hostName: String? = null): String =
        serverDisplayName?.trim()?.takeIf { it.isNotEmpty() }
            ?: hostName?.trim()?.takeIf { it.isNotEmpty() }
            ?: characterId

    /**
     * 收件箱客户端排序键：取 [updatedAtMs] 与 [draftUpdatedAtMs] 的较大者，草稿活动顶到前面（刚敲的字不沉底）。
     */
    val sortTimeMs: Long get() = maxOf(updatedAtMs, draftUpdatedAtMs)
}
