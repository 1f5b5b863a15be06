/*
 * Assigns each danmaku cue a vertical lane once, in `of`, and afterwards only answers read-only
 * queries for a playback position. `of` sorts the cues by appearance time and sends highlight cues
 * to lane 0. It packs the other cues into the regular lanes by tracking when each lane next frees
 * up. `frameAt` picks the laned cues visible at a position and computes their progress.
 * `badgeCueAt` and `avatarTapTarget` find a character's latest highlight cue up to that position.
 */
package com.meldelor.sdk.catalog.danmaku

import kotlin.jvm.JvmField
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

/**
 * Pure, frame-time computation over a danmaku payload: given a playback position it returns
 * what's on screen and in which lane.
 */
class DanmakuTimeline private constructor(
  val cues: List<LanedCue>,
  /** Version the cues were fetched for. */
  val version: String,
) {

  /**
   * Counts laned cues, so any cue that `of` dropped for lack of a free lane is not counted.
   */
  fun isEmpty(): Boolean = cues.isEmpty()

  /** Whether any cue carries a [DanmakuCue.highlight]. */
  val hasHighlights: Boolean
    get() = cues.any { it.cue.highlight != null }

  /** The highlight a badge/avatar tap routes to: the cue's [DanmakuCue.highlight] as is. */
  fun tapTarget(cue: DanmakuCue): DanmakuTapTarget? = cue.highlight

  /**
   * The latest `highlight`-bearing cue for this character at or before [positionMs] (ties go to
   * the earlier-listed cue); null when the character has no such cue by then.
   */
  fun badgeCueAt(characterId: String, positionMs: Long): DanmakuCue? =
    cues
      .asSequence()
      .map { it.cue }
      .filter { it.highlight != null && it.characterId == characterId }
      .filter { it.appearAtMs <= positionMs }
      .maxByOrNull { it.appearAtMs }

  /** [tapTarget] of the character's badge at the tapped moment; null when never highlighted. */
  fun avatarTapTarget(characterId: String, positionMs: Long): DanmakuTapTarget? =
    badgeCueAt(characterId, positionMs)?.let { tapTarget(it) }

  /** What's on screen at [positionMs], each cue with its lane and progress through its duration. */
  fun frameAt(positionMs: Long): DanmakuFrame {
    // The items keep the laned order, which is by `appearAtMs` with the input order kept for ties.
    val items =
      cues.mapNotNull { laned ->
        val cue = laned.cue
        if (!cue.isOnScreenAt(positionMs)) return@mapNotNull null
        // Progress is the elapsed fraction of the cue's duration, clamped to the range 0 to 1; for
        // example, `appearAtMs` 1000, `durationMs` 4000 and position 3000 give 0.5.
        DanmakuItem(
          cue = cue,
          lane = laned.lane,
          progress = ((positionMs - cue.appearAtMs).toFloat() / cue.durationMs).coerceIn(0f, 1f),
        )
      }
    // Returns the shared `EMPTY` frame when nothing is visible, instead of building a new empty
    // frame.
    return if (items.isEmpty()) DanmakuFrame.EMPTY else DanmakuFrame(items)
  }

  /** A cue pinned to a vertical lane (highlights own [LANE_HIGHLIGHT]; chatter packs below it). */
  data class LanedCue(val cue: DanmakuCue, val lane: Int)

  companion object {
    /** Lane reserved for `highlight`-bearing cues. */
    const val LANE_HIGHLIGHT = 0

    /** First chatter lane; everything regular packs under the highlight lane. */
    const val FIRST_REGULAR_LANE = 1

    /** Default number of lanes for regular chatter. */
    const val DEFAULT_REGULAR_LANES = 4

    /** Weight at or below which a cue is dropped when no regular lane is free. */
    private const val LOW_WEIGHT = 1

    /** An empty timeline. */
    @JvmField val EMPTY = DanmakuTimeline(emptyList(), version = "")

    /**
     * Assigns lanes once, at fetch time. A highlight owns its own lane; regular cues, in order of
     * appearance, take the lowest lane that is free. When no lane is free, low-weight cues are
     * dropped and others share the lane that frees soonest (ties break toward the lower lane).
     */
    @JvmStatic
    @JvmOverloads
    fun of(
      cues: List<DanmakuCue>,
      version: String = "",
      regularLanes: Int = DEFAULT_REGULAR_LANES,
    ): DanmakuTimeline {
      // An empty input keeps the given version and skips the lane work.
      if (cues.isEmpty()) return DanmakuTimeline(emptyList(), version)
      // A zero or negative lane count still gets one regular lane, so the lane ranges below are
      // never empty.
      val lanes = regularLanes.coerceAtLeast(1)
      // Per lane, when it next becomes free (the previous occupant's end).
      val freeAt = LongArray(lanes) { Long.MIN_VALUE }
      // `sortedBy` is stable, so cues that appear at the same moment keep their input order, and
      // the earlier-listed cue gets the lower lane.
      val laned =
        cues
          .sortedBy { it.appearAtMs }
          .mapNotNull { cue ->
            if (cue.highlight != null) return@mapNotNull LanedCue(cue, LANE_HIGHLIGHT)
            // This end time becomes the lane's new free-at value if the cue takes a lane.
            val end = cue.appearAtMs + cue.durationMs
            // A lane counts as free when its last occupant ends at or before this cue appears; for
            // example, a lane that frees at 5000 accepts a cue that appears at 5000.
            val free =
              (0 until lanes).firstOrNull { lane ->
                freeAt[lane] <= cue.appearAtMs
              }
            when {
              free != null -> {
                freeAt[free] = end
                LanedCue(cue, FIRST_REGULAR_LANE + free)
              }
              // A cue of weight 1 or less is dropped only when every lane is busy; when a lane is
              // free, it is placed like any other cue.
              cue.weight <= LOW_WEIGHT -> null // all lanes busy: drop the low-weight item
              else -> {
                // Every lane is busy: reuse the one that frees soonest.
                val soonest = (0 until lanes).minByOrNull { freeAt[it] } ?: 0
                // For example, with free-at times 6000, 4500, 4500 and 7000, index 1 is chosen,
                // and the cue shows in lane 2 after `FIRST_REGULAR_LANE` is added.
                freeAt[soonest] = end
                LanedCue(cue, FIRST_REGULAR_LANE + soonest)
              }
            }
          }
      return DanmakuTimeline(laned, version)
    }
  }
}
