/*
 * Names each place a chat can be opened from, each paired with its fixed wire string.
 */
package com.meldelor.sdk.characters.chat

enum class ChatSource(val wire: String) {
    HOTSPOT("爆点"),
    PLAYER("播放页"),
    EPISODE_DETAIL("剧集详情"),
    CHAT_TAB("ChatTab"),
    DISCOVER("发现页"),
    IM_CARD("IM卡片"),
    HOME_CHARACTER("home_character")
}
