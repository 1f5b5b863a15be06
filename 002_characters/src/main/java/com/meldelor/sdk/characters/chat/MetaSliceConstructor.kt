/*
 * Packs four values into MetaSlice as given; a null adGrants stays null.
 */
package com.meldelor.sdk.characters.chat

// Builds the meta slice from the quota, the online flag, the room facts and the ad grants left
// today.
internal object MetaSliceConstructor {
    /**
     * Called as MetaSliceConstructor(quota, online, facts, adGrants), in the same order as the
     * slice fields; nothing inside suspends.
     */
    suspend operator fun invoke(
        quota: ChatViewModel.QuotaMeta,
        online: Boolean,
        facts: ChatViewModel.RoomFacts,
        adGrants: Int?
    ) = ChatViewModel.MetaSlice(
        quota = quota,
        online = online,
        room = facts,
        adGrantsRemainingToday = adGrants
    )
}
