/*
 * Room creation input: only characterId is required; dramaId defaults to null and context to an
 * empty map.
 */
package com.meldelor.sdk.characters.chat

public data class CreateRoomRequest(
    val characterId: String,
    val dramaId: String? = null,
    val context: Map<String, Any?> = emptyMap(),
)
