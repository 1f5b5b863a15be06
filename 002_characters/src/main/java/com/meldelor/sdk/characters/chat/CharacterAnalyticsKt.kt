/*
 * Holds the process-wide string sets that CharacterAnalytics checks before sending repeated
 * impressions.
 */
package com.meldelor.sdk.characters.chat

import java.util.concurrent.ConcurrentHashMap

// Process-lifetime dedup ledgers of CharacterAnalytics:
//  • [chipsShownLedger] — one chips impression per `room_id` + chip-id set.
//  • [discoveryImpressionLedger] — one discovery impression per deck `poolSignature`.
//  • [characterCardShownLedger] — one card impression per card `messageId`.
// Only the test seams in CharacterAnalytics clear them.
internal val chipsShownLedger: MutableSet<String> = ConcurrentHashMap.newKeySet()
/**
 * Concurrent key sets let several threads add at once; for each key only the first add returns
 * true.
 */
internal val discoveryImpressionLedger: MutableSet<String> = ConcurrentHashMap.newKeySet()
internal val characterCardShownLedger: MutableSet<String> = ConcurrentHashMap.newKeySet()
