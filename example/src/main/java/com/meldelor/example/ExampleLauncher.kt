package com.meldelor.example

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.startup.InitializationProvider
import com.meldelor.sdk.characters.chat.MeldelorChat
import com.meldelor.stubs.AndroidKeyStoreStub
import com.meldelor.stubs.StubBackend
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowLooper

/**
 * Runs the example app under Robolectric, which stands in for the device here: starts the stub
 * backend, creates the InitializationProvider as Android would, and launches [ExampleActivity].
 */
@RunWith(RobolectricTestRunner::class)
class ExampleLauncher {

    @Test
    fun run() {
        val backend = StubBackend()
        AndroidKeyStoreStub.install()
        val intent = Intent(RuntimeEnvironment.getApplication(), ExampleActivity::class.java)
            .putExtra(ExampleActivity.EXTRA_API_BASE_URL, backend.start())
        deviceOnline()
        try {
            Robolectric.setupContentProvider(InitializationProvider::class.java)
            val activity = Robolectric.buildActivity(ExampleActivity::class.java, intent).setup().get()
            val deadline = System.currentTimeMillis() + 60_000
            while (ExampleActivity.DONE !in activity.lines) {
                check(System.currentTimeMillis() < deadline) { "the example did not finish: ${activity.lines}" }
                ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
                Thread.sleep(20)
            }
            check(activity.lines.none { it.startsWith("failed") }) { activity.lines.joinToString("\n") }
        } finally {
            MeldelorChat.stop()
            backend.stop()
        }
    }

    /** Robolectric's default network has no internet capability; the device here is online. */
    private fun deviceOnline() {
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        Shadows.shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        Shadows.shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(ExampleLauncher::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
