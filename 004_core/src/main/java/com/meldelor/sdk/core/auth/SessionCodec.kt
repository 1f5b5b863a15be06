/*
 * Turns a MeldelorSession into flat JSON with five keys and back. decode returns null instead of
 * throwing on bad text, so a store can treat a corrupt entry like an empty slot.
 */
package com.meldelor.sdk.core.auth

import org.json.JSONObject

/** 会话与字符串之间的 JSON 编解码，供 [TokenStore] 实现存取使用。 */
object SessionCodec {

    fun encode(session: MeldelorSession): String = JSONObject()
        .put("accessToken", session.accessToken)
        .put("expiresInSeconds", session.expiresInSeconds)
        .put("obtainedAtEpochMs", session.obtainedAtEpochMs)
        .put("userId", session.user.id)
        .put("isGuest", session.user.isGuest)
        .toString()

    fun decode(text: String): MeldelorSession? = runCatching {
        val obj = JSONObject(text)
        val accessToken = obj.optString("accessToken", "")
        // An empty or missing token makes the entry absent. Other missing fields fall back to 0,
        // "" or false. For example, an entry with only accessToken has expiry 0 and obtained-at 0,
        // so isExpired is always true.
        if (accessToken.isEmpty()) return null
        MeldelorSession(
            accessToken = accessToken,
            expiresInSeconds = obj.optLong("expiresInSeconds", 0L),
            user = MeldelorUser(id = obj.optString("userId", ""), isGuest = obj.optBoolean("isGuest", false)),
            obtainedAtEpochMs = obj.optLong("obtainedAtEpochMs", 0L),
        )
    }.getOrNull()
}
