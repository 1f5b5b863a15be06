package com.meldelor.sdk.core.net

/**
 * 一次请求最终失败的**类型化**错误信息，供 [RetryPolicy] 据此分治：
 * HTTP 状态码 + 服务端业务错误码（如 `50301` 可选域关闭）。
 */
public data class MeldelorApiError(
    /** HTTP 状态码；传输失败为 0。 */
    val httpStatus: Int,
    /** 服务端业务错误码。 */
    val code: Int,
    /** 服务端文案（不参与分治判定）。 */
    val message: String = "",
) {
    /** 是否为「可选域被服务端关闭」错误（不重试、入口降级隐藏）。 */
    public val isOptionalDomainDisabled: Boolean get() = code == MeldelorErrorCodes.OPTIONAL_DOMAIN_DISABLED
}
