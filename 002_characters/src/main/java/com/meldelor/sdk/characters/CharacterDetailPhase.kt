package com.meldelor.sdk.characters

/** Loading phase of the character detail screen. */
internal enum class CharacterDetailPhase { LOADING, ERROR, READY }
