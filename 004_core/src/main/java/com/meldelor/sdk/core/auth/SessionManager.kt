package com.meldelor.sdk.core.auth

/**
 * 会话持有者：内存一份，[TokenStore] 里按 [MeldelorConfig.userKey] 一份。
 *
 * 换发（登录）在锁内进行，同一时刻只有一次登录。
 */
class SessionManager(
    private val config: MeldelorConfig,
    private val authService: AuthService,
    private val tokenStore: TokenStore,
    private val clock: () -> Long,
) {
    private val lock = Any()
    private var session: MeldelorSession? = null

    /** 有效会话直接返回；否则阻塞登录并保存。 */
    fun ensureSession(): MeldelorSession = synchronized(lock) {
        validOrNull() ?: login()
    }

    /** 当前有效会话，无会话或已过期则 null。 */
    fun currentSession(): MeldelorSession? = synchronized(lock) { validOrNull() }

    /** 清除内存与持久化的会话。 */
    fun logout() {
        synchronized(lock) {
            session = null
            tokenStore.clear(config.userKey)
        }
    }

    /**
     * 服务端拒绝了 [rejectedToken]（401）：若当前会话仍是它，作废并重新登录；
     * 若别的线程已换过，直接用新的。
     */
    internal fun renewAfterRejection(rejectedToken: String?): MeldelorSession = synchronized(lock) {
        val valid = validOrNull()
        if (valid != null && valid.accessToken != rejectedToken) return valid
        login()
    }

    private fun validOrNull(): MeldelorSession? {
        val cached = session ?: tokenStore.load(config.userKey)?.also { session = it }
        return cached?.takeUnless { it.isExpired(clock()) }
    }

    private fun login(): MeldelorSession =
        authService.login(config.appId, config.appSecret, config.userId).also {
            session = it
            tokenStore.save(config.userKey, it)
        }
}
