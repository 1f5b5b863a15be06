/*
 * Top-level phases the chat screen shows: loading, empty, error or ready.
 */
package com.meldelor.sdk.characters.chat

enum class ChatScreenPhase {
    LOADING,
    EMPTY,
    ERROR,
    READY,
}
