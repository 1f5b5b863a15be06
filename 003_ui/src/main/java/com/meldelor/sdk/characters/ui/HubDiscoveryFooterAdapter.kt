/*
 * Shows a single discovery row of up to three character cards inside a RecyclerView. Each adapter
 * item is itself the whole card list, and DiffUtil compares those lists element by element, so
 * only changed content triggers a rebind. FooterHolder wires the more and shuffle buttons once,
 * then on each bind sizes and fills the slots through the shared slot-binding helpers and sends
 * card taps to HubIntents.
 */
package com.meldelor.sdk.characters.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.meldelor.sdk.characters.chat.HubDiscoveryCard
import com.meldelor.sdk.characters.chat.HubIntents

/**
 * 发现模块的列表项适配器。布局（三张卡片槽位）由 [FooterHolder] 绑定：
 * 按提交的卡片条数对应显示，多余的卡片槽位隐藏。
 *
 * 提交的数据按内容比对，内容不同才会重新绑定。
 */
internal class HubDiscoveryFooterAdapter(private val intents: HubIntents) :
    ListAdapter<List<HubDiscoveryCard>, HubDiscoveryFooterAdapter.FooterHolder>(DIFF) {

    private companion object {
        val DIFF = object : DiffUtil.ItemCallback<List<HubDiscoveryCard>>() {
            override fun areItemsTheSame(oldItem: List<HubDiscoveryCard>, newItem: List<HubDiscoveryCard>) =
                true // 单例视图，始终就地更新（带内容比对的变更动画）
            // Lists holding equal cards in the same order count as unchanged, so submitting
            // identical data again skips the rebind.
            override fun areContentsTheSame(oldItem: List<HubDiscoveryCard>, newItem: List<HubDiscoveryCard>) =
                oldItem.toTypedArray().contentEquals(newItem.toTypedArray())
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = FooterHolder(
        LayoutInflater.from(parent.context)
            .inflate(R.layout.meldelor_characters_hub_discovery, parent, false),
        intents,
    )

    /**
     * Each list position carries a whole card list, so getItem returns the cards for all three
     * slots at once.
     */
    override fun onBindViewHolder(holder: FooterHolder, position: Int) = holder.bind(getItem(position))

    class FooterHolder(view: View, private val intents: HubIntents) : RecyclerView.ViewHolder(view) {

        // 三个卡片槽位，按卡片条数对应显示（少则隐藏多余槽位）。
        private val slots: List<DiscoveryCardSlotRefs> = listOf(
            R.id.meldelor_characters_hub_discovery_card_1,
            R.id.meldelor_characters_hub_discovery_card_2,
            R.id.meldelor_characters_hub_discovery_card_3,
        ).map { DiscoveryCardSlotRefs(view.findViewById<View>(it)) }

        // These buttons act on the whole row rather than on one card, so their listeners are set
        // once per holder instead of on every bind.
        init {
            view.findViewById<View>(R.id.meldelor_characters_hub_discovery_more)
                .setOnClickListener { intents.discoverMoreCharacters() }
            // 换一批
            view.findViewById<View>(R.id.meldelor_characters_hub_discovery_shuffle)
                .setOnClickListener { intents.discoveryShuffle() }
        }

        fun bind(cards: List<HubDiscoveryCard>) {
            val dm = itemView.resources.displayMetrics
            val (w, h) = discoveryCardSizePx(dm)
            slots.forEachIndexed { index, slot ->
                val card = cards.getOrNull(index)
                // With two cards the third slot is hidden, and cards past the third are ignored.
                if (card == null) {
                    slot.root.visibility = View.GONE
                    return@forEachIndexed
                }
                slot.root.visibility = View.VISIBLE
                bindDiscoveryCardSlot(slot, card, w, h, intents::discoveryChat, intents::discoveryCardClick)
            }
        }
    }
}
