/*
 * Plays both the device and the user for ExampleActivity. The Activity runs its own script, while
 * this code drives the main looper by hand, because Robolectric runs posted main-thread work only
 * when the test idles it. The test waits in two stages on the Activity's lines, tapping the hub's
 * first row in between. It releases the chat client and backend in finally. main runs the same
 * test through JUnit so it can be launched as a program.
 */
package com.meldelor.example

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.startup.InitializationProvider
import com.meldelor.sdk.characters.chat.MeldelorChat
import com.meldelor.stubs.AndroidKeyStoreStub
import com.meldelor.stubs.StubBackend
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowLooper

/**
 * Runs the example app under Robolectric, which stands in for the device here: starts the stub
 * backend, creates the InitializationProvider as Android would, launches [ExampleActivity], taps
 * the hub's first row, and with -Dexample.png=FILE saves what the Activity shows as a PNG.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExampleLauncher {

    @Test
    fun run() {
        val backend = StubBackend()
        // Installed before the Activity is built, since its worker thread initializes the SDK
        // right after onCreate.
        AndroidKeyStoreStub.install()
        // start() picks a free port and returns the base URL, which the Activity reads in place of
        // its port-8787 default.
        val intent = Intent(RuntimeEnvironment.getApplication(), ExampleActivity::class.java)
            .putExtra(ExampleActivity.EXTRA_API_BASE_URL, backend.start())
        deviceOnline()
        try {
            // Runs the app's androidx.startup initializers, which creating the Activity alone
            // would not trigger.
            Robolectric.setupContentProvider(InitializationProvider::class.java)
            // setup() drives the Activity through onCreate to onResume; its own work goes on in
            // its worker thread and posted callbacks.
            val activity = Robolectric.buildActivity(ExampleActivity::class.java, intent).setup().get()
            // The user's part: once the hub lists a chat, tap its row.
            waitFor(activity) { activity.lines.any { it.startsWith("hub:") || it.startsWith("failed") } }
            // With no hub nothing is tapped. After a failure DONE is already in lines; otherwise
            // the next wait runs out its deadline.
            activity.hub?.let { hub -> firstRow(hub)?.performClick() }
            waitFor(activity) { ExampleActivity.DONE in activity.lines }
            // An absent or blank example.png property skips the picture.
            System.getProperty("example.png")?.takeIf { it.isNotBlank() }?.let { savePng(activity, File(it)) }
            // Fails with the whole transcript if any step reported a failure.
            check(activity.lines.none { it.startsWith("failed") }) { activity.lines.joinToString("\n") }
        } finally {
            // Runs in finally, so a failed or timed-out run still stops the chat client and frees
            // the backend's port.
            MeldelorChat.stop()
            backend.stop()
        }
    }

    /**
     * Each pass runs main-looper work due within the next 20 ms, then sleeps 20 ms so background
     * threads can progress. It gives up after 60 s.
     */
    private fun waitFor(activity: ExampleActivity, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 60_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "the example did not finish: ${activity.lines}" }
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
            Thread.sleep(20)
        }
    }

    /**
     * A layout pass runs first so the RecyclerView creates its visible rows; getChildAt(0) is null
     * when the list is empty.
     */
    private fun firstRow(hub: ViewGroup): View? {
        val list = hub.findViewById<RecyclerView>(com.meldelor.sdk.characters.ui.R.id.meldelor_characters_hub_recycler)
        layOut(hub)
        return list.getChildAt(0)
    }

    private fun layOut(view: View) {
        // EXACTLY specs fix the size at 1080 x 2280, whatever the views ask for.
        view.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, WIDTH, HEIGHT)
    }

    /** Draws what the Activity shows into a PNG (Robolectric's native graphics). */
    private fun savePng(activity: ExampleActivity, file: File) {
        // Lets pending main-thread work, such as a newly bound list, settle before drawing.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        val content = activity.window.decorView
        layOut(content)
        val bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888)
        content.draw(Canvas(bitmap))
        // PNG is lossless, so the quality value of 100 has no effect.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved ${file.absolutePath}")
    }

    /** Robolectric's default network has no internet capability; the device here is online. */
    private fun deviceOnline() {
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        Shadows.shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        Shadows.shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    companion object {
        private const val WIDTH = 1080
        private const val HEIGHT = 2280

        @JvmStatic
        fun main(args: Array<String>) {
            // Failure traces go to stdout, and the exit code is 0 only if the test passed.
            val result = JUnitCore.runClasses(ExampleLauncher::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
