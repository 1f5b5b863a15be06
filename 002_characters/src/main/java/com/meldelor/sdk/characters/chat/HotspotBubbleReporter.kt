/*
 * Reports bubble analytics: the shown event fires at most once per reporter instance, and the
 * tapped event fires on every tap. Calling `rendered` stores the content, and `appeared` reports
 * only after content has been stored.
 */
package com.meldelor.sdk.characters.chat

/**
 * 爆点气泡的埋点上报器：曝光只上报一次，点击每次都上报。
 */
class HotspotBubbleReporter {
    /** 当前渲染的气泡内容。 */
    private var content: HotspotBubbleDisplay? = null

    /** 是否已上报过曝光。 */
    private var impressed: Boolean = false

    /**
     * 记录渲染的气泡内容；已在屏幕上时立即上报曝光。
     */
    fun rendered(display: HotspotBubbleDisplay, onScreen: Boolean) {
        // Replacing the content does not reset `impressed`, so a later display on the same
        // reporter is never reported as shown.
        this.content = display
        if (onScreen) appeared()
    }

    /**
     * 气泡出现在屏幕上：有内容且尚未上报时上报一次曝光。
     */
    fun appeared() {
        val content = this.content ?: return
        if (impressed) return
        impressed = true
        CharacterAnalytics.hotspotBubbleShown(content)
    }

    /** 上报一次点击。 */
    fun tapped(display: HotspotBubbleDisplay) {
        CharacterAnalytics.hotspotBubbleTapped(display)
    }
}
