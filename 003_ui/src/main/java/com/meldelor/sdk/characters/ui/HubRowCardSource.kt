/*
 * Serves swipe cards built from hub row items, using a CARD-mode CharacterHubAdapter only as a
 * view factory. Each createCard inflates a fresh holder and binds the item at that position, which
 * must lie within count.
 */
package com.meldelor.sdk.characters.ui

import android.view.View
import android.view.ViewGroup
import com.meldelor.sdk.characters.chat.HubIntents
import com.meldelor.sdk.characters.chat.HubRowItem

/**
 * [HubRowItem] 列表 → [SwipeCardSource] 适配：复用 [CharacterHubAdapter] 当卡片工厂，
 * 只用 CARD 分支建卡。
 */
internal class HubRowCardSource(
    private val items: List<HubRowItem>,
    intents: HubIntents = HubIntents { }, // 卡片工厂不触发 intent，给空实现即可
) : SwipeCardSource {

    private val factory = CharacterHubAdapter(intents, HubDisplayMode.CARD)

    override val count: Int get() = items.size

    override fun createCard(parent: ViewGroup, position: Int): View {
        val holder = factory.onCreateViewHolder(parent, HubDisplayMode.CARD.viewType)
        holder.bind(items[position])
        return holder.itemView
    }
}
