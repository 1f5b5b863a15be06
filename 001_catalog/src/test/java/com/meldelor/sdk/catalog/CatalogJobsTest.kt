/*
 * Robolectric tests for the catalog module, run against the StubbedRuntime rule. They cover three
 * areas: startup registering the drama episode card renderer and the drama_row section type, drama
 * block parsing and entry points before and after an app-config refresh, and danmaku timelines.
 * The danmaku tests follow MeldelorDanmaku.load through frame lanes, tap targets and error codes.
 * They then feed DanmakuTimeline.of and DanmakuParser.parse directly to check how busy lanes and
 * bad items are handled. Tests that reach the runtime call Meldelor.initialize first, using the
 * rule's context and config.
 */
package com.meldelor.sdk.catalog

import androidx.startup.InitializationProvider
import com.meldelor.sdk.catalog.danmaku.DanmakuCue
import com.meldelor.sdk.catalog.danmaku.DanmakuKind
import com.meldelor.sdk.catalog.danmaku.DanmakuParser
import com.meldelor.sdk.catalog.danmaku.DanmakuTimeline
import com.meldelor.sdk.catalog.danmaku.DanmakuUnavailableException
import com.meldelor.sdk.catalog.danmaku.MeldelorDanmaku
import com.meldelor.sdk.core.Meldelor
import com.meldelor.sdk.core.MeldelorCore
import com.meldelor.sdk.core.StubbedRuntime
import com.meldelor.sdk.core.card.CardEnvelope
import com.meldelor.sdk.core.card.CardRendererRegistry
import com.meldelor.sdk.core.feed.Presence
import com.meldelor.sdk.core.feed.globalSectionParser
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "en")
class CatalogJobsTest {
    /**
     * JUnit builds a new test class instance for each test, so every test gets its own rule and
     * stubbed runtime.
     */
    @get:Rule val env = StubbedRuntime()

    @Test
    fun startUpInstallsTheEpisodeCardAndDramaRow() {
        // Running the androidx.startup provider triggers the module's initializers, and the two
        // asserts that follow check their effects on the core module list and the global section
        // parser.
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        assertTrue(MeldelorCore.isModuleLoaded("meldelor-catalog"))
        assertTrue("drama_row" in globalSectionParser.knownTypes())

        // Here totalEpisodes is a Double while epIndex is an Int, and the Finale check below
        // passes only if the renderer reads both as numbers.
        val card = CardEnvelope("drama.episode", "fallback", mapOf("dramaId" to "drama-harbor", "episodeId" to "ep-harbor-2", "title" to "Harbor Lights", "epIndex" to 2, "totalEpisodes" to 3.0))
        val presentation = CardRendererRegistry.global.render(card)
        // The cast chain fails the test with a ClassCastException unless the renderer returns a
        // Rendered presentation holding a DramaEpisodeCardModel.
        val model = (presentation as com.meldelor.sdk.core.card.CardPresentation.Rendered).model as DramaEpisodeCardModel
        assertEquals("ep-harbor-2", model.episodeId)
        assertEquals(CatalogCardDisplay("Harbor Lights", "Episode 2"), MeldelorCatalog.display(presentation))
        // With epIndex raised to 3 it equals totalEpisodes 3.0, so the subtitle becomes Finale
        // instead of Episode 3.
        val finale = CardRendererRegistry.global.render(card.copy(payload = card.payload + ("epIndex" to 3)))
        assertEquals("Finale", MeldelorCatalog.display(finale).subtitle)
        // This payload replaces the whole map, so ids and totalEpisodes are gone and epIndex is
        // -1; display still yields the title with an empty subtitle.
        val noIndex = CardRendererRegistry.global.render(card.copy(payload = mapOf("title" to "T", "epIndex" to -1)))
        assertEquals(CatalogCardDisplay("T", ""), MeldelorCatalog.display(noIndex))
    }

    @Test
    fun dramaBlocksAndEntryPoints() {
        // The second item has no dramaId and is expected to be dropped, leaving one summary whose
        // third field is null.
        val block = MeldelorCatalog.parseDramaBlock(mapOf("dramas" to mapOf("items" to listOf(mapOf("dramaId" to "d1", "title" to "One"), mapOf("title" to "no id")))))
        assertEquals(listOf(DramaSummary("d1", "One", null)), block.itemsOrEmpty())
        // An empty map gives Presence.Absent, not a present empty list.
        assertEquals(Presence.Absent, MeldelorCatalog.parseDramaBlock(emptyMap()))

        // Before initialize and a config refresh only these four entries exist; the episode detail
        // AI entry shows up only after refreshAppConfig.
        assertEquals(listOf("catalog.feed", "catalog.player", "catalog.search", MeldelorCatalog.ENTRY_PLAYER_AI), MeldelorCatalog.entryPoints())
        Meldelor.initialize(env.context, env.config())
        Meldelor.refreshAppConfig()
        assertTrue(MeldelorCatalog.ENTRY_EPISODE_DETAIL_AI in MeldelorCatalog.entryPoints())
    }

    @Test
    fun danmakuLoadsIntoLanesWithTapTargets() {
        Meldelor.initialize(env.context, env.config())
        val timeline = MeldelorDanmaku.load("ep-harbor-1", "drama-harbor")
        assertEquals("drama-harbor/ep-harbor-1/1", timeline.version)
        // At 2.6 s four cues are on screen, each on its own lane, numbered 0 to 3 in id order.
        val frame = timeline.frameAt(2_600)
        assertEquals(mapOf("d1" to 0, "d2" to 1, "d3" to 2, "d4" to 3), frame.items.associate { it.cue.id to it.lane })
        val highlight = frame.items.single { it.isHighlight }
        // The !! fails the test if the highlight cue has no tap target.
        val target = timeline.tapTarget(highlight.cue)!!
        assertEquals("tp-harbor-1", target.touchpointId)
        assertEquals("drama-harbor", target.dramaId)
        // Tapping char-lin's avatar at 1.5 s yields the same target as the highlight, while at 0.5
        // s it yields none, so avatar taps depend on playback time.
        assertEquals(target, timeline.avatarTapTarget("char-lin", 1_500))
        assertNull(timeline.avatarTapTarget("char-lin", 500))
        assertTrue(timeline.frameAt(60_000).isEmpty)

        // An unknown episode throws with error code 40401, and a known episode requested under the
        // wrong drama also throws.
        val unknown = assertThrows(DanmakuUnavailableException::class.java) { MeldelorDanmaku.load("ep-missing") }
        assertEquals(40401, unknown.error!!.code)
        assertThrows(DanmakuUnavailableException::class.java) { MeldelorDanmaku.load("ep-harbor-1", "drama-orchard") }
    }

    @Test
    fun busyLanesDropLowWeightCuesAndIncompleteHighlightsDegrade() {
        // Every cue spans 0 to 5000 ms and differs only in id and the last argument.
        fun cue(id: String, weight: Int) = DanmakuCue(id, "", DanmakuKind.REGULAR, id, 0, 5_000, weight)
        // With one regular lane and three cues overlapping at 100 ms, the frame keeps a (3) and
        // heavy (5) and drops low (1).
        val timeline = DanmakuTimeline.of(listOf(cue("a", 3), cue("low", 1), cue("heavy", 5)), regularLanes = 1)
        assertEquals(listOf("a", "heavy"), timeline.frameAt(100).items.map { it.cue.id })

        val warnings = mutableListOf<String>()
        // The highlight item has a characterId but no touchpoint fields, and the second item's
        // text is a single space.
        val data = JSONObject().put("items", JSONArray()
            .put(JSONObject().put("id", "h").put("text", "look").put("highlight", true).put("characterId", "c"))
            .put(JSONObject().put("id", "blank").put("text", " ")))
        val parsed = DanmakuParser.parse(data, "ep", null, warn = { warnings += it })
        // The item h survives as a cue, but hasHighlights is false, so the incomplete highlight is
        // kept without its highlight role. The blank item is dropped, and each of the two items
        // produced one warning.
        assertFalse(parsed.hasHighlights)
        assertEquals(listOf("h"), parsed.cues.map { it.cue.id })
        assertEquals(2, warnings.size)
    }
}
