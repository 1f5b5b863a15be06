package com.meldelor.sdk.core.net.http

import java.util.concurrent.TimeUnit
import okhttp3.Dispatcher
import okhttp3.OkHttpClient

/**
 * Groups the pre-configured [OkHttpClient] instances used by `core-network`.
 *
 * Each client carries an [AcceptLanguageInterceptor] by default. Additional application
 * interceptors can be appended through the `configure` hook on [create] — they run **after** the
 * built-in interceptors.
 */
class MeldelorHttpClients private constructor(val standard: OkHttpClient, val longPoll: OkHttpClient) {

    companion object {
        private const val CONNECT_TIMEOUT_MS = 10_000L
        const val STANDARD_READ_TIMEOUT_MS = 20_000L
        /**
         * Caps the whole standard call, so a call ends by then even if no single read ever exceeds
         * the 20 s read timeout.
         */
        private const val STANDARD_CALL_TIMEOUT_MS = 30_000L
        /**
         * Must exceed how long the server holds a long poll open, or every idle wait ends in a
         * read timeout.
         */
        const val LONG_POLL_READ_TIMEOUT_MS = 45_000L
        private const val WRITE_TIMEOUT_MS = 20_000L

        /**
         * Builds the client set.
         *
         * The [AcceptLanguageInterceptor] is installed on each client before the passed in settings
         * on [configure] are applied.
         */
        fun create(configure: OkHttpClient.Builder.() -> Unit = {}): MeldelorHttpClients {
            // Each client has its own Dispatcher, so OkHttp's concurrency limits (64 total, 5 per
            // host by default) apply to each client separately.
            val standardDispatcher = Dispatcher()
            // configure runs once per builder, after these defaults, so it can override any of
            // them, including timeouts and dispatcher, and anything it adds ends up on both
            // clients.
            val standard =
                OkHttpClient.Builder()
                    .addInterceptor(AcceptLanguageInterceptor())
                    .dispatcher(standardDispatcher)
                    .connectTimeout(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                    .readTimeout(STANDARD_READ_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                    .writeTimeout(WRITE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                    .callTimeout(STANDARD_CALL_TIMEOUT_MS, TimeUnit.MILLISECONDS).apply(configure).build()

            // A separate Dispatcher so long-poll waits never occupy a slot needed by short calls.
            // The call timeout is disabled, so only the readTimeout bounds a long-poll wait.
            val longPollDispatcher = Dispatcher()
            val longPoll =
                OkHttpClient.Builder()
                    .addInterceptor(AcceptLanguageInterceptor())
                    .dispatcher(longPollDispatcher)
                    .connectTimeout(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                    .readTimeout(LONG_POLL_READ_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                    .writeTimeout(WRITE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                    .callTimeout(0, TimeUnit.MILLISECONDS).apply(configure).build()

            return MeldelorHttpClients(standard, longPoll)
        }
    }
}
