/*
 * Tracks the newest token and the last successfully registered (token, session key) pair, and runs
 * a loop on the executor that keeps registering until the current pair matches the registered one.
 * inFlight, guarded by lock, keeps a single loop alive; setToken and onSessionReady only nudge it.
 * sessionKey is read under the lock each time a pair is computed, so a key change during a send is
 * picked up on the next pass.
 */
package com.meldelor.sdk.core.push

import java.util.concurrent.Executor

/**
 * FCM token 注册的协调器：把「拿到 FCM token」与「会话就绪」两个异步事件编排成一次后端注册，
 * 负责暂存、会话门闸与去重。
 *
 * 关键时序：
 * 1. token 来得比会话早 → 先暂存，不发注册；
 * 2. 会话就绪 + 已有 token → 单飞调用 [register]；
 * 3. 成功记录 `(token, sessionKey)`，同一对不重复发；token 变化或 sessionKey 变化 → 重发。
 *
 * **失败语义**：异常交给 [onFailure]，不外抛。注册失败后该对不会被记为已注册，
 * 下一次 [setToken] / [onSessionReady] 会重试。实际发送在注入的 [executor] 上进行。
 *
 * [sessionKey] 返回 null 表示会话未就绪（禁止发）；就绪后返回稳定可比的值，作为账号切换的去重键。
 */
class PushTokenCoordinator(
    private val sessionKey: () -> String?,
    private val register: (token: String) -> Unit,
    private val executor: Executor,
    private val onFailure: (Throwable) -> Unit = {},
) {
    private val lock = Any()
    private var latestToken: String? = null
    private var registeredToken: String? = null
    private var registeredSessionKey: String? = null
    private var inFlight = false

    /** 登记最新 token（去除首尾空白，空白则忽略），随即尝试注册。 */
    fun setToken(token: String) {
        // Example: "  abc\n" becomes "abc", while "   " becomes empty and the call returns without
        // touching any state.
        val normalized = token.trim()
        if (normalized.isEmpty()) return
        synchronized(lock) { latestToken = normalized }
        maybeSubmit()
    }

    /** 会话就绪后调用。 */
    fun onSessionReady() {
        maybeSubmit()
    }

    private fun maybeSubmit() {
        synchronized(lock) {
            if (inFlight) return
            if (pendingLocked() == null) return
            inFlight = true
        }
        try {
            executor.execute { attemptLoop() }
        } catch (t: Throwable) {
            synchronized(lock) { inFlight = false }
            onFailure(t)
        }
    }

    /** 当前需上报的 (token, sessionKey)；无 token / 会话未就绪 / 已注册同一对 → null。 */
    private fun pendingLocked(): Pair<String, String>? {
        val token = latestToken ?: return null
        val key = sessionKey() ?: return null
        // Example: with ("t1","u1") registered, a key change to "u2" gives the differing pair
        // ("t1","u2"), so t1 is sent again for the new session.
        return if (token == registeredToken && key == registeredSessionKey) null else token to key
    }

    private fun attemptLoop() {
        while (true) {
            val (token, key) =
                synchronized(lock) {
                    val pending = pendingLocked()
                    if (pending == null) {
                        inFlight = false
                        return
                    }
                    pending
                }
            try {
                // register runs outside the lock, so setToken can replace latestToken meanwhile;
                // the next pass then sees a different pair and sends again.
                register(token)
            } catch (t: Throwable) {
                synchronized(lock) { inFlight = false }
                onFailure(t)
                return
            }
            synchronized(lock) {
                // The pair that was actually sent is recorded, not the latest one, so a token that
                // changed during the send still counts as pending.
                registeredToken = token
                registeredSessionKey = key
            }
        }
    }
}
