package com.meldelor.sdk.core.auth

import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

/** 401 自愈：作废被拒的 token、重新登录一次并重发；重发仍 401 则放弃（返回 null）。 */
class SdkAuthenticator(private val sessionManager: SessionManager) : Authenticator {
    override fun authenticate(route: Route?, response: Response): Request? {
        if (response.priorResponse != null) return null
        val rejected = response.request.header(AuthHeaderInterceptor.HEADER)?.removePrefix("Bearer ")
        val session = runCatching { sessionManager.renewAfterRejection(rejected) }.getOrNull() ?: return null
        return response.request.newBuilder()
            .header(AuthHeaderInterceptor.HEADER, AuthHeaderInterceptor.bearer(session.accessToken))
            .build()
    }
}
