/*
 * Synchronous roster fetch contract, implemented by HttpRosterApi over paged HTTP.
 */
package com.meldelor.sdk.characters

/** Network seam for fetching the character roster. */
public interface RosterApi {
    fun list(): List<CharacterSummary>
}
