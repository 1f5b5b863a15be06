package com.meldelor.sdk.core.auth

/**
 * 已换得的 SDK 会话（接入方用 app 凭证 + userId 从我方换来，后续真正调接口用这个 token）。
 * [obtainedAtEpochMs] 换得时刻（注入 clock 所得），用来做过期判断。
 */
data class MeldelorSession(
    val accessToken: String,
    val expiresInSeconds: Long,
    val user: MeldelorUser,
    val obtainedAtEpochMs: Long,
) {
    /** 在 [skewMs] 预余量内视为已过期 → 触发提前换发，避免临界瞬间失败。 */
    fun isExpired(nowMs: Long, skewMs: Long = DEFAULT_SKEW_MS): Boolean =
        nowMs >= obtainedAtEpochMs + expiresInSeconds * 1000 - skewMs

    companion object {
        /**
         * One-minute margin: obtained at 0 with expiresInSeconds 3600, the session counts as
         * expired from 3,540,000 ms.
         */
        const val DEFAULT_SKEW_MS: Long = 60_000
    }
}
