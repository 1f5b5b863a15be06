package com.meldelor.sdk.characters

/** View model for a Moment card. */
public data class MomentCardModel(
    val characterId: String,
    val text: String,
)
