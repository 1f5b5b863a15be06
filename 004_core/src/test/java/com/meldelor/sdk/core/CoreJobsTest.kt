/*
 * Runs the SDK end to end against the in-process StubBackend over real loopback HTTP, through the
 * StubbedRuntime rule. Before each test the rule starts the backend, installs the keystore stub
 * and marks the device online; after each test it resets the SDK singletons. Most tests first call
 * Meldelor.initialize with a config from env.config, then drive login, app config refresh, push,
 * analytics, locale, image loading, cache clearing or the sync engine. Results that arrive on
 * other threads are polled with env.await, and blocking database calls are made inside
 * env.offMain. Within a test the order matters, since calls such as token registration wait for a
 * session.
 */
package com.meldelor.sdk.core

import androidx.startup.InitializationProvider
import com.meldelor.sdk.core.analytics.MeldelorEvent
import com.meldelor.sdk.core.analytics.MeldelorScreenTracker
import com.meldelor.sdk.core.auth.KeystoreTokenStore
import com.meldelor.sdk.core.auth.MeldelorAuthErrorCodes
import com.meldelor.sdk.core.auth.MeldelorAuthException
import com.meldelor.sdk.core.config.MeldelorAppConfig
import com.meldelor.sdk.core.config.MeldelorAppConfigKeys
import com.meldelor.sdk.core.config.MeldelorAppConfigs
import com.meldelor.sdk.core.image.MeldelorImageCrop
import com.meldelor.sdk.core.image.MeldelorImageLoader
import com.meldelor.sdk.core.image.MeldelorImageRequest
import com.meldelor.sdk.core.image.MeldelorImages
import com.meldelor.sdk.core.push.HttpPushTokenApi
import com.meldelor.sdk.core.push.MeldelorPush
import com.meldelor.sdk.core.push.MeldelorPushPayload
import com.meldelor.sdk.core.storage.MeldelorDatabases
import com.meldelor.sdk.core.storage.RoomSyncStore
import com.meldelor.sdk.core.sync.HttpSyncApi
import com.meldelor.sdk.core.sync.SyncEngine
import com.meldelor.sdk.core.sync.SyncEngineListener
import com.meldelor.sdk.core.sync.SyncState
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CoreJobsTest {
    /**
     * JUnit 4 builds a new test class instance for each test, so each test gets its own rule, its
     * own backend and a fresh free port.
     */
    @get:Rule val env = StubbedRuntime()

    @Test
    fun startUpRegistersCoreFromTheManifestAndChecksVersions() {
        // Cleared first so modules registered earlier cannot affect the version check; the "probe"
        // module is registered before the startup provider runs.
        MeldelorCore.resetForTest()
        MeldelorCore.registerModule("probe", "0.9.6")
        // Running androidx.startup's InitializationProvider runs the initializers declared in the
        // manifest, and one of them registers the core module.
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        assertTrue(MeldelorCore.isModuleLoaded(MeldelorModules.CORE))
        // With only core and probe at these versions, the check must not throw.
        MeldelorCore.ensureVersionsAligned()

        MeldelorCore.registerModule(MeldelorModules.CATALOG, "0.0.1")
        // Adding CATALOG at 0.0.1 makes the same check throw.
        assertThrows(MeldelorModuleVersionMismatchException::class.java) { MeldelorCore.ensureVersionsAligned() }
    }

    @Test
    fun loginKeepsTheSessionAcrossInitializeUntilLogout() {
        Meldelor.initialize(env.context, env.config())
        assertNull(Meldelor.currentSession())
        val session = Meldelor.login()
        assertEquals("user-1", session.user.id)
        assertEquals(session, Meldelor.currentSession())

        // A new runtime (changed config) reads the session back from the keystore-encrypted store.
        Meldelor.initialize(env.context, env.config().copy(installId = "install-2"))
        assertEquals(session.accessToken, Meldelor.currentSession()?.accessToken)
        // Joins every stored preference value; the raw access token must not appear in any of
        // them.
        val prefs = env.context.getSharedPreferences(KeystoreTokenStore.PREFS_NAME, 0).all.values.joinToString()
        assertFalse(prefs.contains(session.accessToken))

        Meldelor.logout()
        assertNull(Meldelor.currentSession())
        // Logout empties the token preferences file entirely, not just the session entry.
        assertTrue(env.context.getSharedPreferences(KeystoreTokenStore.PREFS_NAME, 0).all.isEmpty())

        // Ids that differ only in punctuation keep their own sessions.
        Meldelor.initialize(env.context, env.config(userId = "user_1"))
        Meldelor.login()
        Meldelor.initialize(env.context, env.config(userId = "user.1"))
        assertNull(Meldelor.currentSession())
    }

    @Test
    fun aRejectedTokenLogsInAgainOnce() {
        val runtime = Meldelor.initialize(env.context, env.config())
        val first = Meldelor.login()
        // Dropping the server's sessions makes the token the SDK holds get 401 on its next call.
        env.backend.expireSessions()
        // The call goes through the runtime's standard client; the asserts below expect the SDK to
        // log in again and retry this request.
        HttpPushTokenApi(runtime.httpClients.standard, runtime.config.normalizedBaseUrl).register("fcm-after-401")
        assertNotEquals(first.accessToken, Meldelor.currentSession()!!.accessToken)
        // Exactly one stored token shows the retried PUT ran once after the 401, which stored
        // nothing.
        assertEquals(listOf("fcm-after-401"), env.backend.user("demo-app", "user-1")!!.pushTokens)
    }

    @Test
    fun badCredentialsCarryTheServerCode() {
        Meldelor.initialize(env.context, env.config(secret = "wrong"))
        val badSecret = assertThrows(MeldelorAuthException::class.java) { Meldelor.login() }
        // The server's error code for a wrong secret reaches the exception's code.
        assertEquals(MeldelorAuthErrorCodes.BAD_SECRET, badSecret.code)
        assertTrue(badSecret.isCredentialError)

        Meldelor.initialize(env.context, env.config(appId = "disabled-app", secret = "disabled-secret"))
        // A disabled app fails with APP_INVALID instead of the secret error.
        assertEquals(MeldelorAuthErrorCodes.APP_INVALID, assertThrows(MeldelorAuthException::class.java) { Meldelor.login() }.code)
    }

    @Test
    fun appConfigRefreshesPrimesAndKeepsFreshCopies() {
        Meldelor.initialize(env.context, env.config())
        val loaded = Meldelor.refreshAppConfig()
        // The seed config gives 2 for the hotspot count.
        assertEquals(2, loaded.episodeHotspotMaxCount)
        assertEquals(loaded, Meldelor.appConfig())

        env.backend.setConfigValue(MeldelorAppConfigKeys.EPISODE_AI_HOTSPOT_MAX_COUNT, 4)
        // Without force, a copy still inside the max-age is returned and the new value 4 is not
        // fetched.
        assertEquals("a fresh cached copy is kept", 2, Meldelor.refreshAppConfig().episodeHotspotMaxCount)
        // force refetches and picks up the changed value and version.
        val changed = Meldelor.refreshAppConfig(force = true)
        assertEquals(4, changed.episodeHotspotMaxCount)
        assertEquals("304 keeps the cached copy", changed, Meldelor.refreshAppConfig(force = true))

        // A cold start publishes the disk snapshot with no network.
        MeldelorAppConfigs.reset()
        val coldStart = env.config(userId = "user-2")
        env.backend.stop()
        // With the backend stopped and a different user id, initialize still publishes the
        // snapshot the user-1 run saved.
        Meldelor.initialize(env.context, coldStart)
        assertEquals(changed, Meldelor.appConfig())
    }

    @Test
    fun forbiddenAppConfigAndBackgroundRefresh() {
        Meldelor.initialize(env.context, env.config(appId = "config-forbidden-app", secret = "forbidden-secret"))
        // A 403 from the config endpoint maps to the FORBIDDEN constant.
        assertEquals(MeldelorAppConfig.FORBIDDEN, Meldelor.refreshAppConfig())
        assertTrue(Meldelor.appConfig().forbidden)

        Meldelor.resetForTest()
        Meldelor.initialize(env.context, env.config(userId = "user-3"))
        // clearCache touches the database, so it must run off the main thread; it wipes the disk
        // snapshot before this part.
        env.offMain { Meldelor.clearCache(env.context) }
        MeldelorAppConfigs.reset()
        Meldelor.login()
        // No refresh is called explicitly, so a config with the backend's version prefix can only
        // come from a background load started by initialize or login.
        env.await("background config") { Meldelor.appConfig().takeIf { it.version.startsWith("2026") } }
    }

    @Test
    fun clearCacheReportsWhatItCleared() {
        Meldelor.initialize(env.context, env.config())
        Meldelor.refreshAppConfig()
        // refreshAppConfig may already have created the backend user; if not, login creates it.
        val user = env.backend.user("demo-app", "user-1") ?: run { Meldelor.login(); env.backend.user("demo-app", "user-1")!! }
        env.backend.appendEvent(user, "!room", "m.room.message", "char-1", JSONObject().put("body", "hello"))
        env.backend.appendEvent(user, "!room", "m.room.message", "char-1", JSONObject().put("body", "again"))
        val db = MeldelorDatabases.openCore(env.context)
        val engine = syncEngine(db)
        engine.start()
        // The engine writes on its own thread, so the count is polled until both appended events
        // are stored.
        env.await("synced events") { env.offMain { db.events().count(Meldelor.runtime.config.userKey) }.takeIf { it == 2 } }
        engine.shutdown()
        db.close()

        val cleared = env.offMain { Meldelor.clearCache(env.context) }
        // Two events in one room give 2 events and 1 room cleared; the snapshot exists from
        // refreshAppConfig, and no roster was ever fetched.
        assertEquals(2, cleared.imSyncedEventsCleared)
        assertEquals(1, cleared.imRoomsCleared)
        assertTrue(cleared.configSnapshotCleared)
        assertFalse(cleared.rosterCleared)
    }

    @Test
    fun pushRegistersTokenHandsHintsAndReportsOpens() {
        Meldelor.initialize(env.context, env.config())
        // The token is set before any session exists; registration happens only after login and
        // notifySessionReady.
        MeldelorPush.setToken("fcm-1")
        Meldelor.login()
        MeldelorPush.notifySessionReady()
        val user = env.backend.user("demo-app", "user-1")!!
        // Registration runs asynchronously, so the backend user's token list is polled.
        env.await("token registered") { user.pushTokens.takeIf { it == listOf("fcm-1") } }

        val data = mapOf("type" to "im_sync_hint", "hintId" to "hint-7", "roomId" to "!r")
        val payload = MeldelorPush.claim(data) as MeldelorPushPayload.ImSyncHint
        // Without an installed sync kick, requestSync reports false.
        assertFalse("no sync kick installed", MeldelorPush.requestSync(env.context, payload))
        val hints = CopyOnWriteArrayList<String?>()
        MeldelorPush.installSyncKick { hints += it }
        assertTrue(MeldelorPush.requestSync(env.context, payload))
        // The kick receives the hint id taken from the claimed payload.
        assertEquals(listOf("hint-7"), hints)
        // Data with an unknown type is not claimed.
        assertNull(MeldelorPush.claim(mapOf("type" to "other")))

        assertTrue(MeldelorPush.reportOpen(data))
        // push_open reaches the backend even though this config leaves telemetry at its default of
        // false.
        val open = env.await("push_open") { env.backend.telemetry.firstOrNull { it.getString("name") == "push_open" } }
        assertEquals("im_sync_hint", open.getJSONObject("props").getString("type"))
    }

    @Test
    fun analyticsReachTheHostAndTelemetry() {
        val seen = CopyOnWriteArrayList<MeldelorEvent>()
        // The host listener is set before initialize, so events flow to it with no runtime.
        Meldelor.setAnalytics { seen += it }
        MeldelorScreenTracker.enter("hub")
        MeldelorScreenTracker.enter("chat")
        MeldelorScreenTracker.leave("chat")
        assertEquals(listOf(MeldelorScreenTracker.SCREEN_ENTER, MeldelorScreenTracker.SCREEN_ENTER, MeldelorScreenTracker.SCREEN_LEAVE), seen.map { it.name })
        // The second event, entering "chat", carries the screen left before it.
        assertEquals("hub", seen[1].params["prevScreen"])
        assertTrue(seen[2].params.containsKey("durationMs"))
        // Nothing was sent because no runtime with telemetry enabled exists yet.
        assertTrue(env.backend.telemetry.isEmpty())

        Meldelor.initialize(env.context, env.config(telemetry = true))
        MeldelorScreenTracker.enter("hub")
        val sent = env.await("telemetry") { env.backend.telemetry.firstOrNull() }
        assertEquals(MeldelorScreenTracker.SCREEN_ENTER, sent.getString("name"))
        // The installId comes from the config that StubbedRuntime builds.
        assertEquals("install-1", sent.getString("installId"))
        assertEquals("hub", sent.getJSONObject("props").getString("screen"))
    }

    @Test
    fun localeAndImageLoaderAreInstalled() {
        val runtime = Meldelor.initialize(env.context, env.config())
        Meldelor.setLocale(Locale.FRANCE)
        var header: String? = null
        // newBuilder keeps the runtime client's interceptors, and a network interceptor sees the
        // request after they have added their headers.
        val client = runtime.httpClients.standard.newBuilder()
            .addNetworkInterceptor { chain -> header = chain.request().header("Accept-Language"); chain.proceed(chain.request()) }
            .build()
        client.newCall(Request.Builder().url(env.backend.baseUrl + "/v1/config").build()).execute().close()
        // Locale.FRANCE yields the language tag "fr-FR".
        assertEquals("fr-FR", header)

        val loaded = CopyOnWriteArrayList<MeldelorImageRequest>()
        val loader = object : MeldelorImageLoader {
            override fun load(request: MeldelorImageRequest) { loaded += request }
        }
        Meldelor.setImageLoader(loader)
        assertEquals(loader, MeldelorImages.loader)
        val request = MeldelorImageRequest(android.widget.ImageView(env.context), "https://img/1.png", MeldelorImageCrop.CIRCLE)
        // With a host loader installed, dispatch returns false and passes the request to that
        // loader unchanged.
        assertFalse(MeldelorImages.dispatch(request, null))
        assertEquals(listOf(request), loaded)
    }

    @Test
    fun syncEngineLongPollsStoresAndStopsOnAuthFailure() {
        Meldelor.initialize(env.context, env.config())
        Meldelor.login()
        val user = env.backend.user("demo-app", "user-1")!!
        val db = MeldelorDatabases.openCore(env.context)
        val engine = syncEngine(db)
        engine.start()
        // Waiting for POLLING makes the event below arrive through an open long-poll.
        env.await("polling") { engine.state.takeIf { it == SyncState.POLLING } }
        env.backend.appendEvent(user, "!room", "m.room.message", "char-1", JSONObject().put("body", "hi"))
        val userKey = Meldelor.runtime.config.userKey
        // Each test has its own backend whose stream order starts at 0, so the single appended
        // event moves the cursor to "1".
        env.await("event stored") { env.offMain { db.syncCursors().cursor(userKey) }?.takeIf { it == "1" } }
        assertEquals("hi", JSONObject(env.offMain { db.events().eventsInRoom(userKey, "!room") }.single().content).getString("body"))

        env.backend.stop()
        // With the server gone, requests fail and the engine moves to BACKOFF.
        env.await("backoff") { engine.state.takeIf { it == SyncState.BACKOFF } }
        engine.shutdown()

        // A client without the session token gets 401 each time; the engine gives up.
        env.backend.start()
        val failures = CopyOnWriteArrayList<String>()
        val unauthenticated = SyncEngine(
            Meldelor.runtime.config.userKey,
            RoomSyncStore(db),
            HttpSyncApi(OkHttpClient(), env.backend.baseUrl, Executors.newSingleThreadScheduledExecutor()),
            listener = object : SyncEngineListener {
                override fun onAuthFailure() { failures += "auth" }
            },
        )
        unauthenticated.start()
        env.await("stopped") { unauthenticated.state.takeIf { it == SyncState.STOPPED } }
        // The listener is told exactly once before the engine stops.
        assertEquals(listOf("auth"), failures)
        assertFalse(unauthenticated.isRunning)
        db.close()
    }

    /**
     * Builds an engine on the runtime's long-poll client and normalized base URL, with a fresh
     * single-thread scheduler for each engine.
     */
    private fun syncEngine(db: com.meldelor.sdk.core.storage.CoreDatabase): SyncEngine {
        val runtime = Meldelor.runtime
        return SyncEngine(
            runtime.config.userKey,
            RoomSyncStore(db),
            HttpSyncApi(runtime.httpClients.longPoll, runtime.config.normalizedBaseUrl, Executors.newSingleThreadScheduledExecutor()),
        ).also { assertNotNull(it) }
    }
}
