/*
 * Builds the analytics parameter map for a chat room. All five keys are always present: the
 * origin-derived ones hold null when there is no origin, and source is reduced to its wire value.
 */
package com.meldelor.sdk.characters.chat

/**
 * Characters-track scoping for analytics events. [params] always carries
 * `role_id` and `room_id`, plus `drama_id`, `episode_id` and `source` taken
 * from the optional [origin] (null when there is no origin).
 */
data class AnalyticsScope(
    val roleId: String,
    val roomId: String,
    val origin: ChatContext?,
) {
    fun params(): Map<String, Any?> = mapOf(
        "role_id" to roleId,
        "room_id" to roomId,
        "drama_id" to origin?.dramaId,
        "episode_id" to origin?.episodeId,
        "source" to origin?.source?.wire,
    )
}
