package com.meldelor.sdk.characters

/** Which kind of character reaction failed. */
enum class CharacterReactionFailure { LIKE, FAVORITE }
