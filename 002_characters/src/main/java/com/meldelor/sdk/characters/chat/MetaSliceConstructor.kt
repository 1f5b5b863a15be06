/*
 * Packs four values into MetaSlice as given; a null nsfwMode stays null.
 */
package com.meldelor.sdk.characters.chat

// Builds the meta slice from the quota, the caught-up flag, the active room
// facts and the NSFW filter mode.
internal object MetaSliceConstructor {
    /**
     * Called as MetaSliceConstructor(quota, caughtUp, facts, nsfwMode), in the same order as the
     * slice fields; nothing inside suspends.
     */
    suspend operator fun invoke(
        quota: ChatViewModel.QuotaMeta,
        caughtUp: Boolean,
        facts: ChatViewModel.RoomFacts,
        nsfwMode: Int?
    ) = ChatViewModel.MetaSlice(
        quota = quota,
        caughtUp = caughtUp,
        activeRoomFacts = facts,
        nsfwFilterMode = nsfwMode
    )
}
