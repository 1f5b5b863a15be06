package com.meldelor.sdk.catalog.danmaku

/**
 * Public interface for the danmaku (bullet-comment) layer.
 *
 * Always returns a [DanmakuTimeline].
 *
 * Typical usage:
 * ```kotlin
 * val timeline = client.danmaku.episodeDanmaku(
 *     episodeId = currentEpisodeId,
 *     dramaId   = currentDramaId,
 * )
 * ```
 */
interface DanmakuApi {

    /**
     * Fetch the danmaku timeline for [episodeId].
     *
     * @param episodeId       The episode to fetch.
     * @param dramaId         Optional drama identifier (default null).
     * @param regularLanes    Non-agent text lane budget (default 4).
     * @param danmakuSpeed    Playback multiplier (default 1.0).
     * @return The [DanmakuTimeline] for the episode.
     */
    fun episodeDanmaku(
        episodeId: String,
        dramaId: String? = null,
        regularLanes: Int = 4,
        danmakuSpeed: Float = 1.0f,
    ): DanmakuTimeline
}
