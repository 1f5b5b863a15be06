/*
 * Exposes three pill styles for the danmaku overlay, all built from two private ARGB colours. As
 * written, the regular, purple and green styles carry identical fill and stroke values.
 */
@file:JvmName("DanmakuTimelineKt")

package com.meldelor.sdk.catalog.danmaku

/**
 * Pill styles for the danmaku overlay, with colours as ARGB [Int]s. All three currently share the
 * neutral fill and stroke.
 */
private val DANMAKU_PILL_NEUTRAL_FILL: Int = 0xA6000000.toInt() // black, alpha ~0.65
private val DANMAKU_PILL_NEUTRAL_STROKE: Int = 0xCC000000.toInt() // black, alpha 0.8

val DANMAKU_PILL_REGULAR: DanmakuPillStyle =
  DanmakuPillStyle(
    fillArgb = DANMAKU_PILL_NEUTRAL_FILL,
    strokeArgb = DANMAKU_PILL_NEUTRAL_STROKE,
  )

/**
 * This style equals `DANMAKU_PILL_REGULAR` in value; giving it a distinct look means passing
 * different colours here.
 */
val DANMAKU_PILL_PURPLE: DanmakuPillStyle =
  DanmakuPillStyle(
    fillArgb = DANMAKU_PILL_NEUTRAL_FILL,
    strokeArgb = DANMAKU_PILL_NEUTRAL_STROKE,
  )

val DANMAKU_PILL_GREEN: DanmakuPillStyle =
  DanmakuPillStyle(
    fillArgb = DANMAKU_PILL_NEUTRAL_FILL,
    strokeArgb = DANMAKU_PILL_NEUTRAL_STROKE,
  )
