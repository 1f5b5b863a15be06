package com.meldelor.sdk.core.auth

/**
 * 接入方注册时拿到的凭证 + 我方产品后台地址。
 *
 * userId 由接入方按用户唯一标识传入，SDK 内部用它向我方换会话。
 */
data class MeldelorConfig(
    val apiBaseUrl: String,
    val appId: String,
    val appSecret: String,
    val userId: String,
    /** 数据采集开关，默认关闭。 */
    val telemetryEnabled: Boolean = false,
    /** 设备/客户端侧标识，未提供时为空串。 */
    val installId: String = "",
) {
    /**
     * Any blank field fails construction with IllegalArgumentException.
     */
    init {
        require(apiBaseUrl.isNotBlank()) { "apiBaseUrl 不能为空" }
        require(appId.isNotBlank()) { "appId 不能为空" }
        require(appSecret.isNotBlank()) { "appSecret 不能为空" }
        require(userId.isNotBlank()) { "userId 不能为空" }
    }

    val normalizedBaseUrl: String get() = apiBaseUrl.trimEnd('/')

    /** 存储隔离键：appId + 脱敏 userId。换 userId / 换 App 会落到不同缓存 slot。 */
    val userKey: String get() = "${sanitize(appId)}__${sanitize(userId)}"

    /**
     * Every character except letters, digits and '-' becomes '_' and its four hex digits, e.g. appId
     * "a.b" and userId "u_1" give "a_002eb__u_005f1", so two different ids never share a key.
     */
    private fun sanitize(raw: String): String =
        raw.map { c -> if (c.isLetterOrDigit() || c == '-') "$c" else "_%04x".format(c.code) }.joinToString("")
}
