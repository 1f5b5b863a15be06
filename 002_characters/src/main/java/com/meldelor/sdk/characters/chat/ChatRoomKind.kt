/*
 * Maps the room's wire kind string to a fixed set of kinds. From each kind it derives two
 * defaults: whether composing is allowed when the server sends no repliability, and whether the AI
 * disclaimer banner shows.
 */
package com.meldelor.sdk.characters.chat

import kotlin.Deprecated
import kotlin.ReplaceWith
import kotlin.jvm.JvmStatic

/**
 * 房间的 `kind` 字段。
 *
 * - [CHARACTER]：普通角色会话，兜底可输入，展示 AI 免责声明。
 * - [SYSTEM]：系统房间，兜底不可输入，不展示 AI 免责横幅。
 * - [OFFICIAL]：官方房间，兜底不可输入，不展示 AI 免责横幅。
 * - [UNKNOWN]：未识别的 kind，行为同 [CHARACTER]。
 */
enum class ChatRoomKind {
    CHARACTER,
    SYSTEM,
    OFFICIAL,
    UNKNOWN,
    ;

    /**
     * 「可不可回」改由服务端下发（[ChatRoom.serverRepliable]）。
     *
     * 本属性只剩一个用途：服务端没说时的兜底默认，等同于 [composingFallbackWhenServerSilent]。不要再拿本属性去当判据。
     */
    @Deprecated(
        "0300 起「可不可回」由服务端下发（ChatRoom.serverRepliable）。" +
            "本属性只剩一个用途：服务端什么都没说时的兜底。不要拿它当判据。",
        ReplaceWith("composingFallbackWhenServerSilent"),
    )
    /**
     * Only forwards to the fallback, so both always return the same value.
     */
    val allowsComposing: Boolean get() = composingFallbackWhenServerSilent

    /** 服务端没下发 `serverRepliable` 时的兜底默认：仅 CHARACTER/UNKNOWN 可输入，SYSTEM/OFFICIAL 禁写。 */
    val composingFallbackWhenServerSilent: Boolean get() = this != SYSTEM && this != OFFICIAL

    /** System / Official 房间不展示“内容由 AI 生成”横幅。 */
    val showsAiDisclaimer: Boolean get() = this == CHARACTER || this == UNKNOWN

    companion object {
        /**
         * Matching is exact after trimming, so " system " gives SYSTEM, while "System" or null
         * gives UNKNOWN, which then behaves like CHARACTER.
         */
        @JvmStatic
        fun fromWire(wire: String?): ChatRoomKind = when (wire?.trim()) {
            "system" -> SYSTEM
            "official" -> OFFICIAL
            "character" -> CHARACTER
            else -> UNKNOWN
        }
    }
}
