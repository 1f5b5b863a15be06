package com.meldelor.sdk.core.net

/**
 * 服务端错误码（开关类）：表示该功能被服务端主动关闭（稳定，非瞬态故障）。
 */
public object MeldelorErrorCodes {
    /** 可选子域总开关关。 */
    public const val OPTIONAL_DOMAIN_DISABLED: Int = 50301
}
