package com.meldelor.sdk.characters.chat

/**
 * 宿主把爆点气泡的点击 / 消失回传给 SDK 的接口。
 */
public interface HotspotBubbleIntents {
    /** 气泡被点击。 */
    public fun tapped(display: HotspotBubbleDisplay)

    /** 气泡消失。 */
    public fun dismissed()
}
