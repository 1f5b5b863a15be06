/*
 * Turns a room's stored event list into what the chat shows while an agent works: a typing
 * indicator and the in-flight streaming bubbles. Both derivations take the newest relevant event
 * by stream order, drop anything followed by a message from someone other than self, and reject
 * signals beyond the skew tolerance or past the client timeout. Each snapshot carries the time it
 * stops being valid. expireOnTimeout uses that time to derive again without waiting for new
 * events, and throttleLatest caps how often streamed values pass downstream.
 */
package com.meldelor.sdk.characters.chat

import com.meldelor.sdk.core.storage.ImEventRecord
import com.meldelor.sdk.core.sync.SyncEventTypes
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.flow

/** Event type of the agent's typing signal. */
public const val TYPE_AGENT_TYPING: String = "app.agent.typing"

/** Event type of an agent streaming delta frame. */
public const val TYPE_AGENT_STREAMING: String = "app.agent.streaming"

/**
 * Client-side lifetime (ms) of a typing signal or streaming frame, measured from its
 * [ImEventRecord.originServerTs]. Older signals are treated as expired.
 */
public const val AGENT_ACTIVITY_CLIENT_TIMEOUT_MS: Long = 180_000L

/**
 * Presentation-only client deadline (ms) for the server's reply. Shorter than
 * [AGENT_ACTIVITY_CLIENT_TIMEOUT_MS].
 */
public const val SERVER_REPLY_DEADLINE_MS: Long = 150_000L

/**
 * Clock-skew tolerance (ms): a typing signal or streaming frame whose
 * [ImEventRecord.originServerTs] lies further than this ahead of the local clock is
 * ignored.
 */
public const val AGENT_TYPING_CLOCK_SKEW_TOLERANCE_MS: Long = 60_000L

/**
 * Emits the latest upstream value at most once per [intervalMs]; values arriving in
 * between are conflated. A non-positive interval returns the flow unchanged.
 */
public fun <T> Flow<T>.throttleLatest(intervalMs: Long): Flow<T> {
    // A zero or negative interval turns throttling off entirely.
    if (intervalMs <= 0L) return this
    return flow {
        // While this collector sits in delay, conflate lets upstream run ahead and keeps only the
        // newest value. With 100 ms, values at 0, 30 and 60 ms emit the 0 value at once, then the
        // 60 value at about 100 ms.
        conflate().collect {
            emit(it)
            delay(intervalMs)
        }
    }
}

/** Interval (ms) between renders of streamed text. */
internal const val STREAMING_RENDER_INTERVAL_MS: Long = 100L

/**
 * Parses the content of an `app.agent.streaming` frame. Returns null when `turnId` is
 * missing or blank; the text falls back to `body` and then to an empty string.
 */
public fun parseImAgentStreamingFrame(content: Map<String, Any?>): ImAgentStreamingFrame? {
    // Trimming means a turnId of only spaces is rejected, and "t1 " and "t1" share one key.
    val turnId = (content["turnId"] as? String)?.trim().orEmpty()
    if (turnId.isEmpty()) return null
    return ImAgentStreamingFrame(
        turnId = turnId,
        text = (content["text"] as? String ?: content["body"] as? String).orEmpty(),
        done = content["done"] == true,
        aborted = content["aborted"] == true,
    )
}

/** The typing indicator for [events]; see [deriveTypingSnapshot]. */
public fun deriveTyping(events: List<ImEventRecord>, nowMs: Long, self: String): TypingIndicator =
    deriveTypingSnapshot(events, nowMs, self).indicator

/**
 * Derives the typing state from the latest `app.agent.typing` event (by stream order).
 * It is active only if that event's state is `start`, no visible agent message follows
 * it, and its age lies within the clock-skew tolerance and the client timeout. The
 * snapshot expires [AGENT_ACTIVITY_CLIENT_TIMEOUT_MS] after the event's origin time.
 */
public fun deriveTypingSnapshot(events: List<ImEventRecord>, nowMs: Long, self: String): TypingSnapshot {
    // Only the single newest typing event matters, so a later non-start state hides an earlier
    // start.
    val typing = events.asSequence()
        .filter { it.type == TYPE_AGENT_TYPING }
        .maxByOrNull { it.streamOrder } ?: return TypingSnapshot.NONE
    if (typing.content["state"] as? String != "start") return TypingSnapshot.NONE
    val lastAgentMessageOrder = lastVisibleAgentMessageOrder(events, self)
    // The comparison is strict, so a message with the same stream order as the typing event does
    // not hide it.
    if (lastAgentMessageOrder > typing.streamOrder) return TypingSnapshot.NONE
    // With nowMs 200000 and origin 50000, age is 150000, which is below the 180000 timeout, so the
    // indicator is active and expires at 230000. An origin of 270000 gives age -70000, beyond the
    // -60000 tolerance, so the signal is ignored.
    val ageMs = nowMs - typing.originServerTs
    if (ageMs < -AGENT_TYPING_CLOCK_SKEW_TOLERANCE_MS) return TypingSnapshot.NONE
    if (ageMs >= AGENT_ACTIVITY_CLIENT_TIMEOUT_MS) return TypingSnapshot.NONE
    return TypingSnapshot(
        TypingIndicator(true, typing.sender),
        typing.originServerTs + AGENT_ACTIVITY_CLIENT_TIMEOUT_MS,
    )
}

/** Stream order of the latest `m.room.message` not sent by [self]. */
private fun lastVisibleAgentMessageOrder(events: List<ImEventRecord>, self: String): Long {
    var last = -1L // -1 means "none visible"
    for (e in events) {
        // Any m.room.message from another sender counts, whatever its content.
        if (e.type == SyncEventTypes.ROOM_MESSAGE && e.sender != self && e.streamOrder > last) {
            last = e.streamOrder
        }
    }
    return last
}

/** The rooms with an active typing signal, and the earliest expiry among them. */
internal fun deriveTypingRoomsSnapshot(timelines: List<Pair<String, List<ImEventRecord>>>, nowMs: Long, self: String): TypingRoomsSnapshot {
  // A linked set keeps rooms in the order of timelines and collapses repeated room ids.
  val typing = linkedSetOf<String>()
  var earliestExpiry: Long? = null
  for ((roomId, events) in timelines) {
    val snapshot = deriveTypingSnapshot(events, nowMs, self)
    if (snapshot.indicator.active) {
      typing += roomId
      // Keep the earliest expiry: it is the next deadline.
      val expiry = snapshot.expiresAtMs ?: continue
      if (earliestExpiry == null || expiry < earliestExpiry) earliestExpiry = expiry
    }
  }
  return TypingRoomsSnapshot(typing, earliestExpiry)
}

/**
 * Emits each snapshot's value immediately and resamples when it expires:
 *
 * - `null` expiry: emit once, then await the next upstream snapshot.
 * - non-null: sleep until the deadline via [delay] (an upstream re-emission cancels
 *   the pending timer in [collectLatest]), then re-project via [resample] and emit
 *   again.
 */
internal fun <T> Flow<ExpiringSnapshot<T>>.expireOnTimeout(
  nowMs: () -> Long,
  resample: () -> ExpiringSnapshot<T>,
): Flow<T> = channelFlow {
  // When a newer snapshot arrives, collectLatest cancels the loop still sleeping for the older
  // one. channelFlow is used because send runs inside those child coroutines.
  collectLatest { seed ->
    var snapshot = seed
    while (true) {
      send(snapshot.value)
      val expiresAtMs = snapshot.expiresAtMs ?: break
      // A deadline already passed gives a 1 ms wait rather than zero or less, so the loop still
      // suspends. For example, expiry 1000 with now 1005 waits 1 ms.
      delay((expiresAtMs - nowMs()).coerceAtLeast(1))
      // The loop ends only when resample returns a snapshot with no expiry or when a newer seed
      // cancels it.
      snapshot = resample()
    }
  }
}

/** The live in-flight streaming bubbles; see [deriveStreamsSnapshot]. */
internal fun deriveStreams(
    events: List<ImEventRecord>,
    nowMs: Long,
    self: String,
): List<AgentStreamingBubble> = deriveStreamsSnapshot(events, nowMs, self).bubbles

/**
 * The live in-flight streams: the latest frame per `turnId` (by stream order) that is
 * neither done nor aborted, has text, is not followed by a visible agent message and
 * lies within the clock-skew tolerance and the client timeout. Bubbles are sorted by
 * stream order; the snapshot expires with the earliest bubble.
 */
internal fun deriveStreamsSnapshot(
    events: List<ImEventRecord>,
    nowMs: Long,
    self: String,
): StreamsSnapshot {
    val latestFrame = HashMap<String, ImAgentStreamingFrame>()
    val latestEvent = HashMap<String, ImEventRecord>()
    for (e in events) {
        if (e.type != TYPE_AGENT_STREAMING) continue
        val frame = parseImAgentStreamingFrame(e.content) ?: continue
        val current = latestEvent[frame.turnId]
        // Using >= means a later frame in the list with equal stream order replaces the earlier
        // one.
        if (current == null || e.streamOrder >= current.streamOrder) {
            latestFrame[frame.turnId] = frame
            latestEvent[frame.turnId] = e
        }
    }
    // Returning early skips the message scan when there are no streaming frames.
    if (latestFrame.isEmpty()) return StreamsSnapshot.NONE

    val lastAgentOrder = lastVisibleAgentMessageOrder(events, self)
    val bubbles = latestFrame.mapNotNull { (turnId, frame) ->
        if (frame.done || frame.aborted || frame.text.isEmpty()) return@mapNotNull null
        val event = latestEvent.getValue(turnId)
        if (lastAgentOrder > event.streamOrder) return@mapNotNull null // the reply covers it
        val age = nowMs - event.originServerTs
        if (age < -AGENT_TYPING_CLOCK_SKEW_TOLERANCE_MS || age >= AGENT_ACTIVITY_CLIENT_TIMEOUT_MS) {
            return@mapNotNull null // too far in the future or too old
        }
        AgentStreamingBubble(
            turnId = frame.turnId,
            text = frame.text,
            createdAtMs = event.originServerTs,
            streamOrder = event.streamOrder,
            sender = event.sender,
        )
    }.sortedBy { bubble -> bubble.streamOrder }
    // An empty bubble list gives a null expiry, so expireOnTimeout emits once and waits for
    // upstream.
    val earliestExpiry = bubbles.minOfOrNull { bubble ->
        bubble.createdAtMs + AGENT_ACTIVITY_CLIENT_TIMEOUT_MS
    }
    return StreamsSnapshot(bubbles, earliestExpiry)
}
