package com.meldelor.sdk.characters.chat

/**
 * Streaming frame surfaced to the host app's UI while an answer streams in.
 *
 * @property turnId       Opaque id of the turn.
 * @property text         Accumulated answer text for the in-progress turn
 *                        so far.
 * @property done         `true` once the stream has finished.
 * @property aborted      `true` if the stream was aborted.
 */
data class ImAgentStreamingFrame(
    val turnId: String,
    val text: String,
    val done: Boolean,
    val aborted: Boolean,
)
