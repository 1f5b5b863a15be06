/*
 * Two sheet actions: chatNow receives the shown display data, and keepWatching takes none.
 */
package com.meldelor.sdk.characters.chat

/**
 * Callbacks invoked by the connection sheet.
 */
interface ConnectionSheetIntents {
    fun chatNow(display: ConnectionSheetDisplay)
    fun keepWatching()
}
