/*
 * Carries a failed login's business code and HTTP status, and builds the message once, while the
 * superclass constructor is called, with a fixed hint for the three known codes. isCredentialError
 * is true only for 40101 and 40102.
 */
package com.meldelor.sdk.core.auth

/**
 * 登录/鉴权失败。把业务码翻译成人话，避免接入方面对裸 JSON 不知所措：
 *  - 40102 appSecret 错
 *  - 40101 appId 不存在/停用
 *  - 40001 userId 非法
 */
class MeldelorAuthException(
    val code: Int,
    val httpStatus: Int,
    message: String,
    cause: Throwable? = null,
) : Exception(buildMessage(code, httpStatus, message), cause) {

    /** 是否属于"凭证配置错误"（用户应核对 appId/appSecret）而非瞬时网络问题。 */
    val isCredentialError: Boolean
        get() = code == MeldelorAuthErrorCodes.APP_INVALID || code == MeldelorAuthErrorCodes.BAD_SECRET

    private companion object {
        /**
         * This lives in the companion because it runs while the Exception constructor arguments
         * are evaluated, before the instance exists.
         */
        fun buildMessage(code: Int, httpStatus: Int, message: String): String {
            val hint = when (code) {
                MeldelorAuthErrorCodes.BAD_USER_ID -> "userId 缺失或格式非法"
                MeldelorAuthErrorCodes.APP_INVALID -> "appId 不存在或已被停用 —— 核对 Ops 下发的 appId"
                MeldelorAuthErrorCodes.BAD_SECRET -> "appSecret 与 appId 不匹配 —— 核对密钥"
                else -> "登录失败"
            }
            return "meldeLor 登录失败（code=$code, http=$httpStatus）：$hint。原始信息：$message"
        }
    }
}
