/*
 * Wires the SDK runtime in one place. A plain OkHttp client feeds AuthService, and SessionManager
 * is built on AuthService plus the TokenStore. The product HTTP clients get an interceptor and an
 * authenticator that both hold that same SessionManager. App config is fetched through the
 * standard client and kept in its own store. One clock goes to AuthService, SessionManager and
 * AppConfigService, so a single fake time source drives them all.
 */
package com.meldelor.sdk.core.auth

import com.meldelor.sdk.core.config.AppConfigService
import com.meldelor.sdk.core.config.AppConfigStore
import com.meldelor.sdk.core.config.HttpAppConfigApi
import com.meldelor.sdk.core.config.InMemoryAppConfigStore
import com.meldelor.sdk.core.net.http.MeldelorHttpClients
import okhttp3.OkHttpClient

/**
 * 已组装好的运行时上下文：上层业务拿它就能发带 token 的请求。
 */
class MeldelorRuntime(
    val config: MeldelorConfig,
    val httpClients: MeldelorHttpClients,
    val sessionManager: SessionManager,
    val authService: AuthService,
    /** 免登录 App 配置拉取。 */
    val appConfigService: AppConfigService,
) {
    companion object {
        /**
         * 一把把 登录 / 会话 / 注入+自愈 拧好的装配入口。
         * [clock] 默认取系统当前时间。
         */
        fun create(
            config: MeldelorConfig,
            tokenStore: TokenStore,
            clock: () -> Long = System::currentTimeMillis,
            /** App 配置缓存；默认进程内。 */
            appConfigStore: AppConfigStore = InMemoryAppConfigStore(),
        ): MeldelorRuntime {
            // 登录链路用单独的 client，不挂注入与 401 自愈。
            val authClient = OkHttpClient.Builder().build()
            // AuthService is built first because SessionManager takes it as a constructor
            // argument.
            val authService = AuthService(authClient, config.normalizedBaseUrl, clock)
            val sessionManager = SessionManager(config, authService, tokenStore, clock)

            // 产品 API 链路：挂注入与 401 自愈。
            val httpClients = MeldelorHttpClients.create {
                // The interceptor and the authenticator are given the one sessionManager instance
                // built above.
                addInterceptor(AuthHeaderInterceptor(sessionManager))
                authenticator(SdkAuthenticator(sessionManager))
            }

            // App 配置：用 standard client（无注入/无 401）拉配置。
            val appConfigService = AppConfigService(
                api = HttpAppConfigApi(
                    httpClients.standard,
                    config.normalizedBaseUrl,
                ),
                store = appConfigStore,
                appId = config.appId,
                clock = clock,
            )

            return MeldelorRuntime(config, httpClients, sessionManager, authService, appConfigService)
        }
    }
}
