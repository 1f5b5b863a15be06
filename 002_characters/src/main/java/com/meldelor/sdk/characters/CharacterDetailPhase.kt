package com.meldelor.sdk.characters

/** Loading phase of the character detail screen. */
enum class CharacterDetailPhase { LOADING, ERROR, READY }
