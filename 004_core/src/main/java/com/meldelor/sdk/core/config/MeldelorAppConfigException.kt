package com.meldelor.sdk.core.config

import com.meldelor.sdk.core.net.MeldelorApiError
import java.io.IOException

/**
 * 拉取运行时配置失败时抛出的异常。
 *
 * 携带归一化的 [error]; 其 message 为空时使用默认描述. 继承 [IOException].
 */
class MeldelorAppConfigException(
    val error: MeldelorApiError,
    cause: Throwable? = null,
) : IOException(
        error.message.ifEmpty { "app config request failed" },
        cause,
    )
