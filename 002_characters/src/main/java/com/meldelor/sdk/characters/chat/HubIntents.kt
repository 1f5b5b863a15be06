/*
 * Receives user actions from the hub; only open must be implemented, others default to doing
 * nothing.
 */
package com.meldelor.sdk.characters.chat

fun interface HubIntents {
    fun open(item: HubRowItem)
    fun retry() {}
    fun headerAction() {}
    fun openNotifications(roomId: String) {}
    fun discoveryChat(card: HubDiscoveryCard) {}
    fun discoverMoreCharacters() {}
    fun discoveryCardClick(card: HubDiscoveryCard) {}
    fun discoveryShuffle() {}
}
