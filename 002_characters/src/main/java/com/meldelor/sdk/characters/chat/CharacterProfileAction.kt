/*
 * Callback a host implements to open a character's profile.
 */
package com.meldelor.sdk.characters.chat

import com.meldelor.sdk.characters.CharacterSummary

public interface CharacterProfileAction {
    public fun onOpenProfile(character: CharacterSummary): Unit
}
