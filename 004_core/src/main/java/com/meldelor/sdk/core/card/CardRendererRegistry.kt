/*
 * Maps card type strings to a CardRenderer or a CardViewFactory and turns each CardEnvelope into a
 * CardPresentation. View factories are also reachable through a derived integer viewType.
 * viewTypeOwners records which card type claimed each viewType, so a collision fails at
 * registration rather than silently mixing cards.
 */
package com.meldelor.sdk.core.card

import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

class CardRendererRegistry {

    private val renderers = ConcurrentHashMap<String, CardRenderer>()

    private val viewFactories = ConcurrentHashMap<String, CardViewFactory>()

    /**
     * Reverse index from a derived viewType to the card type that first claimed it; only
     * clearForTest removes entries.
     */
    private val viewTypeOwners = ConcurrentHashMap<Int, String>()

    fun register(cardType: String, renderer: CardRenderer) {
        renderers[cardType] = renderer
    }

    fun registerView(cardType: String, factory: CardViewFactory) {
        val viewType = hostCardViewType(cardType)
        // putIfAbsent returns any existing owner. Registering the same cardType again passes and
        // just replaces its factory, while a different cardType with the same viewType throws
        // before the factory is stored.
        val owner = viewTypeOwners.putIfAbsent(viewType, cardType)
        if (owner != null && owner != cardType) {
            throw IllegalArgumentException(
                "卡片 viewType 撞车：`$cardType` 与 `$owner` 派生出同一个 " +
                    "viewType($viewType)。改其中一个 cardType 字符串；" +
                    "不处理会导致两种卡片互相串位且不报错。"
            )
        }
        viewFactories[cardType] = factory
    }

    fun isRegistered(cardType: String): Boolean =
        renderers.containsKey(cardType) || viewFactories.containsKey(cardType)

    fun registeredTypes(): Set<String> =
        (renderers.keys + viewFactories.keys).toSortedSet()

    fun hasViewFactory(cardType: String): Boolean = viewFactories.containsKey(cardType)

    fun viewFactoryForViewType(viewType: Int): CardViewFactory? =
        viewTypeOwners[viewType]?.let { viewFactories[it] }

    fun render(card: CardEnvelope): CardPresentation {
        // A view factory takes precedence, so a renderer registered for the same card type is
        // never consulted here.
        viewFactories[card.cardType]?.let { factory ->
            return CardPresentation.HostView(
                HostCardSlot(
                    cardType = card.cardType,
                    viewType = hostCardViewType(card.cardType),
                    factory = factory,
                    card = card
                )
            )
        }
        val renderer = renderers[card.cardType]
            ?: return CardPresentation.BodyText(card.cardType, card.body)
        return try {
            CardPresentation.Rendered(card.cardType, renderer.render(card))
        } catch (t: Throwable) {
            CardPresentation.BodyText(card.cardType, card.body)
        }
    }

    internal fun clearForTest() {
        renderers.clear()
        viewFactories.clear()
        viewTypeOwners.clear()
    }

    companion object {

        @JvmField
        val global: CardRendererRegistry = CardRendererRegistry()

        const val HOST_CARD_VIEW_TYPE_BASE: Int = 0x00A00000

        // FNV-1a hash of the card type, folded into a 20-bit range above the base.
        @JvmStatic
        fun hostCardViewType(cardType: String): Int {
            var h = -0x7EE3623B
            for (ch in cardType) {
                h = (h xor ch.code) * 0x01000193
            }
            // Keeping the low 20 bits puts every result in 0x00A00000..0x00AFFFFF; an empty string
            // skips the loop and yields 0x00AC9DC5.
            return HOST_CARD_VIEW_TYPE_BASE + (h and 0x000FFFFF)
        }
    }
}
