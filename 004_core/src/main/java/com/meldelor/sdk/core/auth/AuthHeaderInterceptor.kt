package com.meldelor.sdk.core.auth

import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

/** 给每个产品请求带上 `Authorization: Bearer <token>`，需要时先登录。 */
class AuthHeaderInterceptor(private val sessionManager: SessionManager) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        if (original.header(HEADER) != null) return chain.proceed(original)
        // OkHttp only hands IOExceptions back to callers, so a refused login travels inside one.
        val token = try {
            sessionManager.ensureSession().accessToken
        } catch (e: MeldelorAuthException) {
            throw IOException(e.message, e)
        }
        return chain.proceed(original.newBuilder().header(HEADER, bearer(token)).build())
    }

    internal companion object {
        const val HEADER = "Authorization"
        fun bearer(token: String): String = "Bearer $token"
    }
}
