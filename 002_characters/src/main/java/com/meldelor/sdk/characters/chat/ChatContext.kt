/*
 * Holds the parameters for opening a chat, a required role and source plus optional drama, episode
 * and progress, and flattens them into a String-keyed map that uses the source's wire value.
 */
package com.meldelor.sdk.characters.chat

public data class ChatContext(
    val roleId: String,
    val dramaId: String? = null,
    val episodeId: String? = null,
    val progress: String? = null,
    val source: ChatSource,
) {
    /** The wire-shaped map of this context; absent optional fields are omitted. */
    internal fun toWireMap(): Map<String, Any> = buildMap {
        put("source", source.wire)
        put("roleId", roleId)
        dramaId?.let { put("dramaId", it) }
        episodeId?.let { put("episodeId", it) }
        progress?.let { put("progress", it) }
    }
}
