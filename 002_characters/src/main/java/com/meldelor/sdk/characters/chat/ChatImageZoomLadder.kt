package com.meldelor.sdk.characters.chat

/** S0/S1/S2 scale ladder for one chat-image frame. */
data class ChatImageZoomLadder(val s0: Float, val s1: Float, val s2: Float) {
    /** Discrete zoom tiers in S0, S1, S2 order. */
    val tiers: List<Float> get() = listOf(s0, s1, s2)
}
