package com.meldelor.sdk.core.config

/**
 * `GET /v1/config` 的传输抽象。
 *
 * 同步阻塞契约：实现直接在调用线程上完成请求。
 */
interface AppConfigApi {
    /**
     * 拉一次配置。[etag] 非空时发起条件 GET（带 `If-None-Match`）。
     */
    fun fetch(etag: String?): AppConfigFetch
}
