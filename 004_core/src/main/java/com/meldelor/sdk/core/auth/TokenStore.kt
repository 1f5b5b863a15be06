package com.meldelor.sdk.core.auth

/**
 * token 持久化抽象，**按 userKey（= appId + 脱敏 userId）隔离**。
 * 本层只定义契约，换 appId / userId 时会取到对应的 token。
 */
interface TokenStore {
    /**
     * Keys come from MeldelorConfig.userKey, giving one slot per appId and userId.
     */
    fun load(userKey: String): MeldelorSession?
    fun save(userKey: String, session: MeldelorSession)
    fun clear(userKey: String)
}
