package com.meldelor.sdk.core

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.meldelor.sdk.core.analytics.MeldelorAnalyticsHub
import com.meldelor.sdk.core.auth.MeldelorConfig
import com.meldelor.sdk.core.push.MeldelorPush
import com.meldelor.stubs.AndroidKeyStoreStub
import com.meldelor.stubs.StubBackend
import java.util.concurrent.TimeUnit
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowLooper

/**
 * Robolectric's default network has no internet capability; the device here is online.
 */
fun deviceOnline(context: Context) {
    val cm = context.getSystemService(ConnectivityManager::class.java)
    val caps = ShadowNetworkCapabilities.newInstance()
    Shadows.shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    Shadows.shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
}

/** Starts the stub backend and the keystore stand-in around each test, and resets the SDK's singletons. */
class StubbedRuntime : ExternalResource() {
    val backend = StubBackend()
    val context: Application get() = RuntimeEnvironment.getApplication()

    override fun before() {
        AndroidKeyStoreStub.install()
        backend.start()
        deviceOnline(context)
    }

    override fun after() {
        Meldelor.resetForTest()
        MeldelorAnalyticsHub.resetForTest()
        MeldelorPush.resetForTest()
        MeldelorCore.resetForTest()
        backend.stop()
    }

    fun config(userId: String = "user-1", appId: String = "demo-app", secret: String = "demo-secret", telemetry: Boolean = false) =
        MeldelorConfig(backend.baseUrl, appId, secret, userId, telemetryEnabled = telemetry, installId = "install-1")

    /** Runs [block] on a worker thread, as a host must for the SDK's blocking database calls. */
    fun <T> offMain(block: () -> T): T {
        var result: Result<T>? = null
        val worker = Thread { result = runCatching(block) }
        worker.start()
        worker.join()
        return result!!.getOrThrow()
    }

    fun <T> await(what: String, timeoutMs: Long = 10_000, probe: () -> T?): T {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            // The main looper's clock follows real time, so delayed main-thread work runs too.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
            probe()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("timed out waiting for $what")
    }
}
