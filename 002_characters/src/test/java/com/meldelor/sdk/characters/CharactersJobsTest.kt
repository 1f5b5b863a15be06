/*
 * Robolectric tests that drive the characters module against the StubbedRuntime rule. The rule
 * supplies the context, the config, a stub backend that can be stopped and restarted, and an await
 * helper that the tests call with a label and a lambda that returns null until the awaited value
 * exists. The module's registries, opener, availability flags and roster cache are process-wide
 * objects, so tearDown resets them after each test. Any envelope handed to a registered drama
 * episode opener is collected in `opened`.
 */
package com.meldelor.sdk.characters

import androidx.startup.InitializationProvider
import com.meldelor.sdk.core.Meldelor
import com.meldelor.sdk.core.MeldelorCore
import com.meldelor.sdk.core.StubbedRuntime
import com.meldelor.sdk.core.card.CardEnvelope
import com.meldelor.sdk.core.card.CardRendererRegistry
import com.meldelor.sdk.core.feed.Presence
import com.meldelor.sdk.core.net.FeatureAvailability
import java.net.URI
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import okhttp3.ResponseBody.Companion.toResponseBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class CharactersJobsTest {
    @get:Rule val env = StubbedRuntime()
    /**
     * CopyOnWriteArrayList is thread-safe, so the opener callback can append from whichever thread
     * invokes it while the test thread reads.
     */
    private val opened = CopyOnWriteArrayList<CardEnvelope>()

    /**
     * Without these resets, an opener, an availability change or a cached roster from one test
     * would carry over into the next.
     */
    @After fun tearDown() {
        MeldelorCharacters.registerDramaEpisodeOpener(null)
        FeatureAvailability.reset()
        CharacterRoster.clear()
    }

    /**
     * Meldelor.initialize must come before login; the detail and roster tests need a logged-in
     * runtime to reach the stub backend.
     */
    private fun login() {
        Meldelor.initialize(env.context, env.config())
        Meldelor.login()
    }

    @Test
    fun startUpInstallsMomentCardsAndEntryPointsFollowAvailability() {
        // Running androidx.startup's InitializationProvider runs the module's initializer, which
        // is what makes isModuleLoaded and the moment renderer below available.
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        assertTrue(MeldelorCore.isModuleLoaded("meldelor-characters"))
        // Rendering through the global registry only yields a character moment if start-up
        // installed a renderer for "character.moment"; display() then reads back the text and the
        // character id.
        val moment = CardRendererRegistry.global.render(CardEnvelope("character.moment", "fallback", mapOf("character_id" to "char-lin", "text" to "On my way")))
        assertEquals(CharacterCardDisplay("On my way", "char-lin"), MeldelorCharacters.display(moment))

        assertEquals(listOf("characters.inbox", "characters.moments", "characters.search"), MeldelorCharacters.entryPoints())
        val block = MeldelorCharacters.parseSearchBlock(mapOf("characters" to listOf(mapOf("character_id" to "char-mo", "name" to "Mo"))))
        assertEquals(listOf(CharacterSummary("char-mo", "Mo")), block.itemsOrEmpty())
        // An empty map parses to Presence.Absent, and the next assertion shows that this also
        // drops "characters.search" from entryPoints(); FeatureAvailability.reset in tearDown
        // undoes it.
        assertEquals(Presence.Absent, MeldelorCharacters.parseSearchBlock(emptyMap()))
        assertFalse("characters.search" in MeldelorCharacters.entryPoints())

        MeldelorCharacters.registerDramaEpisodeOpener { opened += it }
        MeldelorCharacters.openDramaFromList("drama-orchard", "Orchard Summer", "cover")
        // Opening from a list has no episode, so the payload carries an empty episodeId next to
        // the drama id, title and cover.
        assertEquals(mapOf("dramaId" to "drama-orchard", "episodeId" to "", "title" to "Orchard Summer", "coverUrl" to "cover"), opened.single().payload)
    }

    @Test
    fun detailLoadsReactsAndOpensSeries() {
        login()
        MeldelorCharacters.registerDramaEpisodeOpener { opened += it }
        val vm = CharacterDetailViewModel("char-lin")
        // The view model is LOADING as soon as it is constructed, before any response arrives.
        assertEquals(CharacterDetailPhase.LOADING, vm.state.value.phase)
        val ready = env.await("detail") { vm.state.value.takeIf { it.phase == CharacterDetailPhase.READY } }
        assertEquals("Female Lead", ready.roleBadge)
        assertTrue(ready.roleBadgeVisible && ready.headlineVisible && ready.tagsVisible)
        // The count of 1200 is shown as "1.2k"; after the like below it settles at 1201.
        assertEquals("1.2k", ready.likeLabel)
        assertEquals(listOf("drama-harbor"), ready.series.map { it.key })
        // The row is tappable only because an opener was registered at the start of this test.
        assertTrue(ready.series.single().tappable)

        // Loading the roster first puts char-lin in the cache, so the settled like count has an
        // entry to be mirrored into.
        runBlocking { CharacterRoster.roster() }
        vm.toggleLike()
        // Idling the main looper runs the optimistic update before the server answers.
        ShadowLooper.idleMainLooper()
        assertTrue("optimistic", vm.state.value.liked)
        // The settled count is mirrored into the cached roster.
        val settled = env.await("like settled") { runBlocking { CharacterRoster.roster() }.first { it.id == "char-lin" }.takeIf { it.isLiked } }
        assertEquals(1201, settled.likeCount)

        vm.toggleFavorite()
        env.await("favorite settled") { vm.state.value.takeIf { it.favorited && it.favoriteLabel == "311" } }

        vm.openSeries("drama-harbor")
        // An unknown series key opens nothing, so only the harbor episode reaches the opener.
        vm.openSeries("drama-unknown")
        assertEquals(listOf("ep-harbor-1"), opened.map { it.payload["episodeId"] })
        vm.close()
    }

    @Test
    fun failedReactionsRevertAndRetryReloads() {
        login()
        // The port is kept so the backend can later restart at the same address the SDK already
        // points at.
        val port = URI(env.backend.baseUrl).port
        val vm = CharacterDetailViewModel("char-mo")
        env.await("detail") { vm.state.value.takeIf { it.phase == CharacterDetailPhase.READY } }
        val failures = CopyOnWriteArrayList<CharacterReactionFailure>()
        vm.observeReactionFailures { failures += it }
        // With the backend stopped, the favorite request fails and the optimistic change must be
        // rolled back.
        env.backend.stop()
        vm.toggleFavorite()
        env.await("reverted") { failures.takeIf { it.isNotEmpty() } }
        ShadowLooper.idleMainLooper()
        assertFalse(vm.state.value.favorited)
        // After the revert, the label is back at "95" and exactly one FAVORITE failure is
        // reported.
        assertEquals("95", vm.state.value.favoriteLabel)
        assertEquals(listOf(CharacterReactionFailure.FAVORITE), failures)
        // tearDown cleared the opener and this test registers none, so no series row is tappable.
        assertTrue("without an opener no row is tappable", vm.state.value.series.none { it.tappable })

        // A retry while the backend is still down ends in ERROR; only the retry after the restart
        // reaches READY.
        vm.retry()
        env.await("error") { vm.state.value.takeIf { it.phase == CharacterDetailPhase.ERROR } }
        env.backend.start(port)
        vm.retry()
        env.await("reloaded") { vm.state.value.takeIf { it.phase == CharacterDetailPhase.READY } }

        val missing = CharacterDetailViewModel("char-missing")
        // An id the backend does not know ends in ERROR rather than staying in LOADING.
        env.await("unknown id fails") { missing.state.value.takeIf { it.phase == CharacterDetailPhase.ERROR } }
    }

    @Test
    fun rosterPagesCachesAndFeedsThePickDeck() {
        login()
        val roster = runBlocking { CharacterRoster.roster() }
        assertEquals(listOf("char-lin", "char-mo", "char-yu"), roster.map { it.id })
        // roster[1] is char-mo, whose featured series are listed in this order.
        assertEquals(listOf("Harbor Lights", "Orchard Summer"), roster[1].featuredSeries.map { it.title })
        // A server that answers without the envelope gives the same roster.
        val unwrapped = Meldelor.runtime.httpClients.standard.newBuilder().addInterceptor { chain ->
            val resp = chain.proceed(chain.request())
            // The interceptor strips the outer envelope and forwards only the "data" object, using
            // the original body's content type.
            val data = JSONObject(resp.body!!.string()).getJSONObject("data").toString()
            resp.newBuilder().body(data.toResponseBody(resp.body!!.contentType())).build()
        }.build()
        // HttpRosterApi must parse the bare and the enveloped response into an equal roster.
        assertEquals(roster, HttpRosterApi(unwrapped, env.backend.baseUrl).list())

        env.backend.stop()
        // With the backend down, roster() returns the very same cached list instance instead of
        // fetching again.
        assertSame(roster, runBlocking { CharacterRoster.roster() })
        // applyLike rewrites the cached entry in place, so the next read sees 13 without a
        // request.
        CharacterRoster.applyLike("char-yu", true, 13)
        assertEquals(13, runBlocking { CharacterRoster.roster() }.first { it.id == "char-yu" }.likeCount)
        CharacterRoster.clear()
        // After clear() there is no cache, and the fetch fails because the backend is still
        // stopped.
        assertThrows(Exception::class.java) { runBlocking { CharacterRoster.roster() } }

        val deck = CharacterPickDeckViewModel(roster)
        assertEquals(3, deck.count)
        val first = deck.cardAt(0)!!
        // cardAt hands back the same card object for an index on repeated calls; index 3 is past
        // the three-character roster, so it gives null.
        assertSame(first, deck.cardAt(0))
        assertNull(deck.cardAt(3))
        // The card is READY at once, built from the roster entry with no loading phase.
        assertEquals(CharacterDetailPhase.READY, first.state.value.phase)
        assertEquals("Lin Qiao", first.state.value.name)
        deck.close()
    }
}
