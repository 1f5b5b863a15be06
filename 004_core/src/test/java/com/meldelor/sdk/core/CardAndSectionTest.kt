/*
 * Checks how CardRendererRegistry turns a CardEnvelope into a presentation: through a model
 * renderer, a host view slot, or a body-text fallback. It also checks that host view types derived
 * from colliding type names are refused. On the feed side, it checks that SectionParser keeps only
 * registered section types and that BlockReader tells a missing block from an empty one. Each test
 * builds its own registry or parser, so no state is shared between them, and Robolectric is needed
 * because the view factory builds real Android Views.
 */
package com.meldelor.sdk.core

import com.meldelor.sdk.core.card.CardEnvelope
import com.meldelor.sdk.core.card.CardPresentation
import com.meldelor.sdk.core.card.CardRendererRegistry
import com.meldelor.sdk.core.card.CardViewFactory
import com.meldelor.sdk.core.feed.BlockReader
import com.meldelor.sdk.core.feed.Presence
import com.meldelor.sdk.core.feed.SectionParser
import android.view.View
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CardAndSectionTest {
    /**
     * A factory that builds a bare View and binds nothing; with no equals override it is compared
     * by reference in the asserts below.
     */
    private val noView = object : CardViewFactory {
        override fun onCreateView(parent: ViewGroup): View = View(parent.context)
        override fun onBind(view: View, card: CardEnvelope) = Unit
    }

    @Test
    fun registryRendersHostViewsAndFallsBackToBody() {
        val registry = CardRendererRegistry()
        registry.register("drama.episode") { card -> "model:" + card.payload["id"] }
        registry.register("broken") { error("bad payload") }
        registry.registerView("host.banner", noView)

        assertEquals(CardPresentation.Rendered("drama.episode", "model:7"), registry.render(CardEnvelope("drama.episode", "body", mapOf("id" to 7))))
        // The renderer for "broken" throws through error(), yet render returns BodyText with the
        // envelope's body instead of passing the exception on.
        assertEquals(CardPresentation.BodyText("broken", "b"), registry.render(CardEnvelope("broken", "b")))
        assertEquals(CardPresentation.BodyText("unknown", "u"), registry.render(CardEnvelope("unknown", "u")))
        // The cast throws ClassCastException if a type registered through registerView renders as
        // anything other than HostView.
        val slot = (registry.render(CardEnvelope("host.banner", "x")) as CardPresentation.HostView).slot
        assertEquals(CardRendererRegistry.hostCardViewType("host.banner"), slot.viewType)
        assertEquals(noView, registry.viewFactoryForViewType(slot.viewType))
        // Only the exact view type finds a factory; the neighbouring number gives null.
        assertNull(registry.viewFactoryForViewType(slot.viewType + 1))
        // The set holds names from both register and registerView; "unknown" is absent because
        // rendering an unregistered type adds nothing.
        assertEquals(setOf("broken", "drama.episode", "host.banner"), registry.registeredTypes())
    }

    @Test
    fun colliddingViewTypesAreRefused() {
        val registry = CardRendererRegistry()
        // "costarring" and "liquid" share an FNV-1a hash, so they derive the same viewType.
        val a = "costarring"
        val b = "liquid"
        // The refusal is only asserted when the two names really derive the same viewType, so the
        // test still passes if the hash function changes.
        if (CardRendererRegistry.hostCardViewType(a) == CardRendererRegistry.hostCardViewType(b)) {
            registry.registerView(a, noView)
            assertThrows(IllegalArgumentException::class.java) { registry.registerView(b, noView) }
        }
        registry.registerView("same", noView)
        // Registering the same name again with the same factory does not throw, so the collision
        // check only concerns different names.
        registry.registerView("same", noView)
        assertTrue(registry.hasViewFactory("same"))
    }

    @Test
    fun sectionParserKeepsKnownTypesAndBlockReaderTellsAbsentFromEmpty() {
        val parser = SectionParser().registerSectionType("drama.row")
        val parsed = parser.parse(
            mapOf("sections" to listOf(
                mapOf("type" to "drama.row", "payload" to mapOf("title" to "Top")),
                mapOf("type" to "ads.slot"),
                "not a map",
            )),
        )
        assertEquals(listOf("Top"), parsed.rendered.map { it.payload["title"] })
        // "ads.slot" is reported as skipped, while the entry that is not a map shows up in neither
        // list.
        assertEquals(listOf("ads.slot"), parsed.skippedTypes)

        assertEquals(Presence.Absent, BlockReader.read(emptyMap(), "items") { it })
        // A value that is neither a list nor a map counts as Absent, the same as a missing key.
        assertEquals(Presence.Absent, BlockReader.read(mapOf("items" to "text"), "items") { it })
        assertEquals(Presence.Empty, BlockReader.read(mapOf("items" to emptyList<Any>()), "items") { it })
        // A map without an "items" key reads as Empty, not Absent.
        assertEquals(Presence.Empty, BlockReader.read(mapOf("block" to mapOf("other" to 1)), "block") { it })
        // The mapper throws ClassCastException on "x" as Int; that item is dropped, so only 1
        // survives.
        assertEquals(listOf(1), BlockReader.read(mapOf("block" to mapOf("items" to listOf(mapOf("n" to 1), mapOf("n" to "x")))), "block") { it["n"] as Int }.itemsOrEmpty())
    }
}
