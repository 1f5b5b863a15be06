package com.meldelor.sdk.core.auth

/** 鉴权类业务错误码。 */
object MeldelorAuthErrorCodes {
    /**
     * MeldelorAuthException treats 40101 and 40102 as credential errors, but not 40001.
     */
    const val BAD_USER_ID = 40001    // userId 缺失或非法
    const val APP_INVALID = 40101    // appId 不存在或已停用
    const val BAD_SECRET = 40102     // appSecret 与 appId 不匹配
}
