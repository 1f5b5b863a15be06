/*
 * Implements CardViewFactory for the character list card. onCreateView inflates an empty
 * container, and onBind parses the envelope payload with characterListCardFrom and fills in the
 * title and the horizontal strip. Slot views in the strip persist across binds: the strip grows by
 * inflating new slots, and surplus slots are hidden instead of removed. Each slot's chat tap first
 * logs analytics and then calls onOpenChat. The default onOpenChat does nothing, while the default
 * onOpenProfile opens the profile with a view model built from the card's own fields.
 */
package com.meldelor.sdk.characters.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.meldelor.sdk.characters.CharacterDetailViewModel
import com.meldelor.sdk.characters.CharacterSummary
import com.meldelor.sdk.characters.chat.CharacterAnalytics
import com.meldelor.sdk.characters.chat.HubDiscoveryCard
import com.meldelor.sdk.characters.chat.characterListCardFrom
import com.meldelor.sdk.core.card.CardEnvelope
import com.meldelor.sdk.core.card.CardViewFactory

/**
 * Renderer for `character.list` cards — an optional title above a horizontal strip of discovery
 * cards. Parsing lives in `characterListCardFrom`.
 */
class CharacterListCardFactory @JvmOverloads constructor(
    context: Context,
    private val onOpenChat: (View, HubDiscoveryCard) -> Unit = { _, _ -> },
    private val onOpenProfile: (View, HubDiscoveryCard) -> Unit = { origin, item ->
        MeldelorCharacterProfile.open(origin.context, CharacterDetailViewModel(
            item.characterId,
            CharacterSummary(item.characterId, item.name, item.avatarUrl, item.portraitUrl),
        ))
    },
) : CardViewFactory {
    private val appContext = context.applicationContext

    // attachToRoot is false because the caller of the factory adds the view to its parent.
    override fun onCreateView(parent: ViewGroup): View =
        LayoutInflater.from(parent.context)
            .inflate(R.layout.meldelor_characters_character_list_card, parent, false)

    override fun onBind(view: View, card: CardEnvelope) {
        val model = characterListCardFrom(card.payload)
        val title = view.findViewById<TextView>(R.id.meldelor_characters_character_list_card_title)
        title.visibility = if (model.title == null) View.GONE else View.VISIBLE
        // When the title is null, the old text is left in place but hidden.
        if (model.title != null) title.text = model.title
        val strip = view.findViewById<LinearLayout>(R.id.meldelor_characters_character_list_card_items)
        // These sizes are applied only to slots created in this bind. Reused slots keep the layout
        // params they were given when they were added.
        val (width, height) = discoveryCardSizePx(view.resources.displayMetrics)
        // This converts ten density units to pixels, with truncation: a density of 2.0 gives 20,
        // and 2.625 gives 26.
        val gap = (10 * view.resources.displayMetrics.density).toInt()
        model.cards.forEachIndexed { index, item ->
            // Reuse an existing slot when there is one, otherwise inflate and append a new one.
            val itemView = if (index < strip.childCount) {
                strip.getChildAt(index)
            } else {
                LayoutInflater.from(view.context)
                    .inflate(R.layout.meldelor_characters_hub_discovery_card, strip, false).also {
                        strip.addView(it, LinearLayout.LayoutParams(width, height).apply {
                            // The first slot gets no start margin, so the gaps appear only between
                            // cards.
                            if (index > 0) marginStart = gap
                        })
                    }
            }
            // A reused slot may have been hidden by an earlier bind with fewer cards.
            itemView.visibility = View.VISIBLE
            bindDiscoveryCardSlot(
                DiscoveryCardSlotRefs(itemView),
                item,
                width,
                height,
                {
                    // The index reported here is the card's zero-based position in the strip.
                    CharacterAnalytics.characterCardChatClick(
                        card.cardType,
                        it.characterId,
                        index,
                    )
                    onOpenChat(itemView, it)
                },
                { onOpenProfile(itemView, it) },
            )
        }
        // For example, if an earlier bind left five slots and there are now three cards, slots 3
        // and 4 are hidden and kept for reuse. With no cards, every slot is hidden.
        for (index in model.cards.size until strip.childCount) strip.getChildAt(index).visibility = View.GONE
    }
}
