package com.meldelor.example

import android.content.Intent
import androidx.startup.InitializationProvider
import com.meldelor.stubs.AndroidKeyStoreStub
import com.meldelor.stubs.StubBackend
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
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
        try {
            Robolectric.setupContentProvider(InitializationProvider::class.java)
            val activity = Robolectric.buildActivity(ExampleActivity::class.java, intent).setup().get()
            val deadline = System.currentTimeMillis() + 60_000
            while (ExampleActivity.DONE !in activity.lines) {
                check(System.currentTimeMillis() < deadline) { "the example did not finish: ${activity.lines}" }
                ShadowLooper.idleMainLooper()
                Thread.sleep(20)
            }
            check(activity.lines.none { it.startsWith("failed") }) { activity.lines.joinToString("\n") }
        } finally {
            backend.stop()
        }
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
