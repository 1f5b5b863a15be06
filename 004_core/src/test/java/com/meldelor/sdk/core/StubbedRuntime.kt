package com.meldelor.sdk.core

import android.app.Application
import com.meldelor.sdk.core.analytics.MeldelorAnalyticsHub
import com.meldelor.sdk.core.auth.MeldelorConfig
import com.meldelor.sdk.core.push.MeldelorPush
import com.meldelor.stubs.AndroidKeyStoreStub
import com.meldelor.stubs.StubBackend
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/** Starts the stub backend and the keystore stand-in around each test, and resets the SDK's singletons. */
class StubbedRuntime : ExternalResource() {
    val backend = StubBackend()
    val context: Application get() = RuntimeEnvironment.getApplication()

    override fun before() {
        AndroidKeyStoreStub.install()
        backend.start()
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
            ShadowLooper.idleMainLooper()
            probe()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("timed out waiting for $what")
    }
}
