/*
 * Serializes a CachedAppConfig snapshot to a JSON string and back with org.json, so a store can
 * persist it as text. parseValues is shared with the network parser, so cached and freshly fetched
 * value maps follow the same conversion rules.
 */
package com.meldelor.sdk.core.config

import org.json.JSONObject

/**
 * [CachedAppConfig] 的 JSON 编解码（基于 `org.json`）。
 *
 * `config` 值存为原生 JSON 类型；数字解码为 Long。
 */
internal object AppConfigCodec {

    fun encode(cached: CachedAppConfig): String {
        val values = JSONObject()
        cached.config.values.forEach { (k, v) -> values.put(k, v) }
        // A null etag is written as JSONObject.NULL, so the key still appears and decode maps it
        // back to null.
        return JSONObject()
            .put("version", cached.config.version)
            .put("updatedAt", cached.config.updatedAt)
            .put("forbidden", cached.config.forbidden)
            .put("config", values)
            .put("etag", cached.etag ?: JSONObject.NULL)
            .put("fetchedAtMs", cached.fetchedAtMs)
            .put("maxAgeMs", cached.maxAgeMs)
            .toString()
    }

    fun decode(raw: String): CachedAppConfig {
        val o = JSONObject(raw)
        // Missing fields fall back to defaults: an absent or empty etag becomes null, and an
        // absent maxAgeMs takes the 60 s default.
        return CachedAppConfig(
            config = MeldelorAppConfig(
                version = o.optString("version", ""),
                updatedAt = o.optLong("updatedAt", 0L),
                values = parseValues(o.optJSONObject("config")),
                forbidden = o.optBoolean("forbidden", false)
            ),
            etag = if (o.isNull("etag")) null else o.optString("etag").ifEmpty { null },
            fetchedAtMs = o.optLong("fetchedAtMs", 0L),
            maxAgeMs = o.optLong("maxAgeMs", CachedAppConfig.DEFAULT_MAX_AGE_MS)
        )
    }

    /**
     * 把 `config` 对象解析成字典 —— [HttpAppConfigApi] 解析网络响应与 [decode]
     * 同走这一处。
     *
     * 规则：null 跳过；Boolean 保留；Number 转为 Long；其它值原样保留。
     */
    fun parseValues(json: JSONObject?): Map<String, Any> {
        if (json == null) return emptyMap()
        val out = LinkedHashMap<String, Any>(json.length())
        val keys = json.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val value = json.opt(key) ?: continue
            // JSON nulls are dropped and any number is narrowed with toLong, so 3.7 is stored as
            // 3; nested objects and arrays pass through unchanged.
            when (value) {
                JSONObject.NULL -> Unit
                is Boolean -> out[key] = value
                is Number -> out[key] = value.toLong()
                else -> out[key] = value
            }
        }
        return out
    }
}
