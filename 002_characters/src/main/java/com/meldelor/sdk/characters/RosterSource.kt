package com.meldelor.sdk.characters

/** Suspend seam for obtaining the shared character roster. */
public interface RosterSource {
    /**
     * @param forceRefresh re-fetch the roster instead of reusing a cached one.
     */
    public suspend fun roster(forceRefresh: Boolean = false): List<CharacterSummary>
}
