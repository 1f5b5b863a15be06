package com.meldelor.sdk.core.auth

/**
 * SDK 上下文里的当前用户。
 */
data class MeldelorUser(
    val id: String,
    val isGuest: Boolean,
)
