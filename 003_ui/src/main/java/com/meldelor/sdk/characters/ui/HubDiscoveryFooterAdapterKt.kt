/*
 * Computes pixel sizes for the three-column discovery cards and binds one card's data, shape, size
 * and clicks into a slot. The row adapter calls discoveryCardSizePx once per bind and passes the
 * result to bindDiscoveryCardSlot for each visible slot, so all cards share one width and height.
 */
@file:JvmName("HubDiscoveryFooterAdapterKt")

package com.meldelor.sdk.characters.ui

import android.util.DisplayMetrics
import android.view.View
import com.meldelor.sdk.characters.chat.HubDiscoveryCard

private const val DISCOVERY_CARD_COUNT = 3

// 卡片高 = 宽 × 14 / 10。
private const val DISCOVERY_CARD_HEIGHT_NUM = 14
private const val DISCOVERY_CARD_HEIGHT_DEN = 10

/** 三列卡片两侧边距与卡片间距（dp）。 */
const val DISCOVERY_PAGE_MARGIN_DP = 16
const val DISCOVERY_CARD_SPACING_DP = 10

/** 等分列宽 + 高宽比 → 三张卡片的绑定像素尺寸（宽 + 高），纯算。 */
fun discoveryCardSizePx(metrics: DisplayMetrics): Pair<Int, Int> {
    val marginPx = (DISCOVERY_PAGE_MARGIN_DP * metrics.density).toInt()
    val spacingPx = (DISCOVERY_CARD_SPACING_DP * metrics.density).toInt()
    // For example, density 2 and width 1080 px give a margin of 32 and spacing of 20, so w = (1080
    // - 64 - 40) / 3 = 325 and height = 325 × 14 / 10 = 455, with integer division dropping
    // remainders.
    val w = (metrics.widthPixels - marginPx * 2 - spacingPx * (DISCOVERY_CARD_COUNT - 1)) /
        DISCOVERY_CARD_COUNT
    return w to (w * DISCOVERY_CARD_HEIGHT_NUM / DISCOVERY_CARD_HEIGHT_DEN)
}

/**
 * 绑定单张发现卡片槽位（数据/图片/点击/圆角 + 绝对像素尺寸）。
 * 形状用圆角轮廓 [DiscoveryCardOutline] 裁切。
 */
internal fun bindDiscoveryCardSlot(
    slot: DiscoveryCardSlotRefs,
    card: HubDiscoveryCard,
    widthPx: Int,
    heightPx: Int,
    onChat: (HubDiscoveryCard) -> Unit,
    onCardClick: (HubDiscoveryCard) -> Unit,
) {
    slot.root.outlineProvider = DiscoveryCardOutline
    slot.root.clipToOutline = true
    slot.root.layoutParams = slot.root.layoutParams.also {
        it.width = widthPx
        it.height = heightPx
    }
    bindCardPortrait(slot.portrait, slot.initial, card.imageUrl, card.avatarInitial)
    slot.name.text = card.name
    // Visibility is set in both branches because a reused slot may still hold the state left by an
    // earlier card.
    if (card.roleTypeLabel.isNullOrEmpty()) {
        slot.role.visibility = View.GONE
    } else {
        slot.role.visibility = View.VISIBLE
        slot.role.text = card.roleTypeLabel
    }
    // 卡片主体 → onCardClick；聊天按钮 → onChat
    slot.root.setOnClickListener { onCardClick(card) }
    slot.chat.setOnClickListener { onChat(card) }
}
