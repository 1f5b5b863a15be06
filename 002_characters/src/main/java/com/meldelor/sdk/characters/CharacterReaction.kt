package com.meldelor.sdk.characters

/** Whether a reaction is on, and its count. */
data class CharacterReaction(val on: Boolean, val count: Int)
