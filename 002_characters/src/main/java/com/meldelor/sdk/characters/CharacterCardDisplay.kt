package com.meldelor.sdk.characters

import com.meldelor.sdk.core.card.HostCardSlot

/**
 * Host-composed content slots.
 *
 * `title` and `subtitle` are plain SDK strings; `hostView` is an optional
 * [HostCardSlot] for arbitrary host-rendered UI.
 */
data class CharacterCardDisplay(
    val title: String,
    val subtitle: String,
    val hostView: HostCardSlot? = null,
)
