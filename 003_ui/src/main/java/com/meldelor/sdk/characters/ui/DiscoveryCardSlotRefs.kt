/*
 * Holds the views of one inflated discovery card, looked up once at construction so binding code
 * can reuse them without repeated findViewById searches.
 */
package com.meldelor.sdk.characters.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView

/**
 * View references into one inflated `meldelor_characters_hub_discovery_card` layout.
 */
internal class DiscoveryCardSlotRefs(
    val root: View,
) {
  val portrait: ImageView = root.findViewById(R.id.meldelor_characters_discovery_card_portrait)
  val initial: TextView = root.findViewById(R.id.meldelor_characters_discovery_card_avatar_initial)
  val name: TextView = root.findViewById(R.id.meldelor_characters_discovery_card_name)
  val role: TextView = root.findViewById(R.id.meldelor_characters_discovery_card_role)
  /**
   * Typed only as View, so callers get just generic View members.
   */
  val chat: View = root.findViewById(R.id.meldelor_characters_discovery_card_chat)
}
