/*
 * Turns an untrusted JSON danmaku payload into a DanmakuTimeline. parse sanitizes the speed
 * multiplier once through normalizedSpeed, then walks the items array. It drops non-object or
 * text-less rows, defaults and clamps the numeric fields, and scales each duration through
 * scaledDurationMs before the one-second floor. Highlight rows get a DanmakuTapTarget only when
 * touch point, character and display mode are all present. Every problem goes to the caller's warn
 * callback rather than being thrown, and the cues reach DanmakuTimeline.of with the payload
 * version and lane count.
 */
package com.meldelor.sdk.catalog.danmaku

import kotlin.math.roundToLong
import org.json.JSONObject

object DanmakuParser {
    /**
     * Applied after speed scaling, so even a missing or zero duration keeps a cue on screen for
     * one second.
     */
    const val MIN_DURATION_MS = 1000L
    const val DEFAULT_SPEED = 1f
    /**
     * Together with MAX_SPEED this bounds the multiplier, so a scaled duration stays between a
     * quarter and four times the authored one.
     */
    const val MIN_SPEED = 0.25f
    const val MAX_SPEED = 4f

    /**
     * Sanitize the host danmaku speed multiplier. Non-finite or non-positive
     * → fall back to [DEFAULT_SPEED] with a warning. Outside
     * [[MIN_SPEED], [MAX_SPEED]] → clamp the effective speed into the band
     * AND warn. Warnings carry the offending INPUT value.
     */
    internal fun normalizedSpeed(speed: Float, warn: (String) -> Unit): Float = when {
        // NaN fails every comparison, so it needs the explicit isNaN check; zero or negative
        // speeds would divide into infinite or negative durations.
        speed.isNaN() || speed.isInfinite() || speed <= 0f -> {
            warn("danmakuSpeed=$speed invalid (NaN/Inf/<=0) — falling back to $DEFAULT_SPEED")
            DEFAULT_SPEED
        }
        speed < MIN_SPEED || speed > MAX_SPEED -> {
            // For example, 0.1 becomes 0.25 and 10 becomes 4.
            val clamped = speed.coerceIn(MIN_SPEED, MAX_SPEED)
            warn("danmakuSpeed=$speed out of range [$MIN_SPEED, $MAX_SPEED] — clamped to $clamped")
            clamped
        }
        else -> speed
    }

    /**
     * Scales an authored danmaku cue duration by the speed multiplier:
     * higher speed means less on-screen time. At [speed] = 1.0 this is an
     * identity (short-circuited to `rawMs` untouched); rounding is only
     * applied when the speed actually bends the number. Clamping to
     * [MIN_DURATION_MS] happens at the call site, after this.
     */
    private fun scaledDurationMs(rawMs: Long, speed: Float): Long =
        if (speed == 1f) rawMs else (rawMs / speed).roundToLong()

    /**
     * Parses the full untrusted external danmaku shape:
     *
     * ```json
     * {
     *   "version": "danmaku-v4",
     *   "items": [
     *     {
     *       "id": "dm_0001",
     *       "characterId": "heroine",
     *       "kind": "floating",
     *       "text": "前方有危险，快退出来。",
     *       "appearAtMs": 42300,
     *       "durationMs": 12000,
     *       "highlight": true,
     *       "touchpointId": "tp_0001",
     *       "displayMode": "peekBottom",
     *       "avatarUrl": "https://...",
     *       "weight": 30
     *     }
     *   ]
     * }
     * ```
     *
     * `displayMode` is an opaque pass-through (never validated). Bad rows
     * (missing/blank `text`) are dropped with a warning instead of
     * throwing — external input is untrusted.
     *
     * [danmakuSpeed] (default 1.0) scales every emitted cue's `durationMs`
     * (see [scaledDurationMs]) before the [MIN_DURATION_MS] floor. It
     * touches only `durationMs` — never `appearAtMs` or `id`.
     * Out-of-contract values (non-finite/non-positive, or outside
     * [[MIN_SPEED], [MAX_SPEED]]) are sanitized by [normalizedSpeed] before
     * they reach the scaler — a warned fallback or clamp, never a crash/NaN.
     */
    @JvmStatic
    @JvmOverloads
    fun parse(
        data: JSONObject,
        episodeId: String,
        dramaId: String? = null,
        regularLanes: Int = DanmakuTimeline.DEFAULT_REGULAR_LANES,
        warn: (String) -> Unit = {},
        danmakuSpeed: Float = DEFAULT_SPEED
    ): DanmakuTimeline {
        // Sanitized once per payload, so every cue uses the same speed and the speed warning fires
        // at most once.
        val speed = normalizedSpeed(danmakuSpeed, warn)
        val itemsArray = data.optJSONArray("items")
        val cues = if (itemsArray == null || itemsArray.length() == 0) {
            emptyList()
        } else (0 until itemsArray.length()).mapNotNull { index ->
            val objectValue = itemsArray.optJSONObject(index) ?: return@mapNotNull null
            // A missing id becomes an empty string; ids are not checked here for blankness or
            // duplicates.
            val id = objectValue.optString("id").trim()
            val text = objectValue.optString("text").trim()
            if (text.isEmpty()) {
                warn("danmaku cue dropped: empty text (id=$id)")
                return@mapNotNull null
            }
            val characterId = objectValue.optString("characterId").trim()
            val kind = DanmakuKind.fromWire(objectValue.optString("kind"))
            // Missing or negative start times become 0.
            val appearAtMs = objectValue.optLong("appearAtMs", 0L).coerceAtLeast(0L)
            // For example, 12000 at speed 2 gives 6000, and 3000 at speed 4 gives 750, which is
            // raised to 1000; a missing duration reads as 0 and also ends at 1000.
            val durationMs = scaledDurationMs(objectValue.optLong("durationMs", 0L), speed).coerceAtLeast(MIN_DURATION_MS)
            val weight = objectValue.optInt("weight", 0)
            // A blank avatar URL becomes null, so consumers only have to test one absent case.
            val avatarUrl = objectValue.optString("avatarUrl").trim().ifEmpty { null }

            // Degrade per-cue, never drop — a highlight-tagged cue whose
            // touch point metadata is incomplete falls back to an ordinary
            // cue (tapTarget stays null). Missing characterId/displayMode
            // triggers the same degrade as missing touchpointId.
            val touchpointId = objectValue.optString("touchpointId").trim()
            val displayMode = objectValue.optString("displayMode").trim()
            val tapTarget = when {
                // Non-highlight cues never get a tap target and produce no warning.
                !objectValue.optBoolean("highlight", false) -> null
                touchpointId.isEmpty() || characterId.isEmpty() || displayMode.isEmpty() -> {
                    warn("danmaku highlight cue degraded to ordinary (id=$id, touchpointId='$touchpointId', characterId='$characterId', displayMode='$displayMode') — tap target incomplete, cue is not tappable")
                    null
                }
                else -> DanmakuTapTarget(
                    characterId = characterId,
                    touchpointId = touchpointId,
                    displayMode = displayMode,
                    hookText = text,
                    avatarUrl = avatarUrl,
                    dramaId = dramaId,
                    episodeId = episodeId
                )
            }

            DanmakuCue(
                id = id,
                characterId = characterId,
                kind = kind,
                text = text,
                appearAtMs = appearAtMs,
                durationMs = durationMs,
                weight = weight,
                avatarUrl = avatarUrl,
                highlight = tapTarget
            )
        }
        // A missing version becomes an empty string, and an empty cue list still yields a
        // timeline.
        return DanmakuTimeline.of(
            cues = cues,
            version = data.optString("version").trim(),
            regularLanes = regularLanes
        )
    }
}
