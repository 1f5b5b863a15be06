/*
 * Serializes telemetry events to JSON, stamping each one with the install, session and app-version
 * values fixed at construction plus the constant platform and schema version. encode wraps the
 * objects from encodeEvent in one events array and returns the string that HttpTelemetryApi posts
 * as its request body.
 */
package com.meldelor.sdk.core.analytics

import org.json.JSONArray
import org.json.JSONObject

/**
 * 上报 wire 形状：每条事件带上公共字段（installId / sessionId / platform / appVersion / schemaVersion）。
 */
class TelemetryPayload(
    private val installId: String,
    private val sessionId: String,
    private val appVersion: String,
) {
    /** 整批：`{"events":[{…},{…}]}`。 */
    fun encode(events: List<TelemetryEvent>): String {
        val arr = JSONArray()
        for (event in events) arr.put(encodeEvent(event))
        return JSONObject().put("events", arr).toString()
    }

    /** `{eventId,name,tsClient,installId,sessionId,platform,appVersion,schemaVersion,props:{…}}`。 */
    fun encodeEvent(event: TelemetryEvent): JSONObject {
        val props = JSONObject()
        // Props go into a nested object rather than the top level, so an event's props can never
        // overwrite the common fields.
        for ((k, v) in event.props) props.put(k, v)
        return JSONObject()
            .put("eventId", event.eventId)
            .put("name", event.name)
            .put("tsClient", event.tsClient)
            .put("installId", installId)
            .put("sessionId", sessionId)
            .put("platform", PLATFORM)
            .put("appVersion", appVersion)
            .put("schemaVersion", SCHEMA_VERSION)
            .put("props", props)
    }

    companion object {
        const val PLATFORM = "android"
        const val SCHEMA_VERSION = 1

        /** 公共字段键。 */
        val COMMON_PROPERTY_KEYS: Set<String> = linkedSetOf(
            "eventId", "name", "tsClient", "installId", "sessionId", "platform", "appVersion", "schemaVersion",
        )

        /** 服务端拥有的键。 */
        val SERVER_OWNED_KEYS: Set<String> = linkedSetOf("tsServer", "userId", "country")
    }
}
