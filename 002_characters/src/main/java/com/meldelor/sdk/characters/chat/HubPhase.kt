/*
 * Lists the load states the hub screen can be in.
 */
package com.meldelor.sdk.characters.chat

enum class HubPhase {
    LOADING,
    EMPTY,
    ERROR,
    READY,
}
