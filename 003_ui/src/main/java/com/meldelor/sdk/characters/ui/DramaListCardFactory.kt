/*
 * Turns a drama-list card payload into a title over a column of cover rows. onBind parses the
 * payload and shows or hides the title. It then reuses child rows by index, inflates only missing
 * ones and hides any extras, while bindSlot fills each row. Tappability is read once per bind, so
 * every row of a card behaves alike.
 */
package com.meldelor.sdk.characters.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.meldelor.sdk.characters.MeldelorCharacters
import com.meldelor.sdk.characters.chat.DramaListCardItem
import com.meldelor.sdk.characters.chat.dramaListCardFrom
import com.meldelor.sdk.core.card.CardEnvelope
import com.meldelor.sdk.core.card.CardViewFactory
import com.meldelor.sdk.core.image.MeldelorImageCrop
import com.meldelor.sdk.core.image.MeldelorImageRequest
import com.meldelor.sdk.core.image.MeldelorImages

/**
 * Card factory for the drama list card: an optional title over one row per drama.
 *
 * Each row reuses the `meldelor_characters_character_detail_series` layout (cover + title, tagline hidden) and is
 * bound in place. When `MeldelorCharacters.hasDramaEpisodeOpener()` is true, tapping a row calls
 * `MeldelorCharacters.openDramaFromList(dramaId, title, coverUrl)`; otherwise rows are not clickable.
 */
internal class DramaListCardFactory(context: Context) : CardViewFactory {

  private val appContext = context.applicationContext

  override fun onCreateView(parent: ViewGroup): View =
      LayoutInflater.from(parent.context).inflate(R.layout.meldelor_characters_drama_list_card, parent, false)

  override fun onBind(view: View, card: CardEnvelope) {
    // The payload is parsed fresh on every bind; only the row views carry over from an earlier
    // bind.
    val model = dramaListCardFrom(card.payload)

    val title = view.findViewById<TextView>(R.id.meldelor_characters_drama_list_card_title)
    if (model.title == null) {
      title.visibility = View.GONE
    } else {
      title.visibility = View.VISIBLE
      title.text = model.title
    }

    val container = view.findViewById<LinearLayout>(R.id.meldelor_characters_drama_list_card_items)
    val tappable = MeldelorCharacters.hasDramaEpisodeOpener()

    // Reuse the pooled row views in place (stable across scroll recycling) and hide any pooled views beyond the
    // current count, so a recycled ViewHolder never shows a stale tail row from a previously longer bubble.
    model.items.forEachIndexed { index, item ->
      val row = if (index < container.childCount) {
        container.getChildAt(index)
      } else {
        LayoutInflater.from(view.context)
            .inflate(R.layout.meldelor_characters_character_detail_series, container, false)
            .also { container.addView(it) }
      }
      row.visibility = View.VISIBLE
      bindSlot(row, item, tappable)
    }
    // For example, a view last bound with 5 items and now given 3 reuses rows 0 to 2, and this
    // loop hides 3 and 4. A later bind with 6 makes all 5 visible again and inflates one more.
    for (index in model.items.size until container.childCount) {
      container.getChildAt(index).visibility = View.GONE
    }
  }

  private fun bindSlot(row: View, item: DramaListCardItem, tappable: Boolean) {
    val coverView = row.findViewById<ImageView>(R.id.meldelor_characters_detail_series_cover)
    row.findViewById<TextView>(R.id.meldelor_characters_detail_series_item_title).text = item.title
    // The list items carry no tagline, so that line of the shared row layout stays hidden.
    row.findViewById<TextView>(R.id.meldelor_characters_detail_series_tagline).visibility = View.GONE
    // Load the cover at the laid-out width, falling back to the layout width, or 0 when neither is known.
    coverView.scaleType = ImageView.ScaleType.CENTER_CROP
    val coverUrl = item.coverUrl
    if (coverUrl != null) {
      // MATCH_PARENT and WRAP_CONTENT are negative and fail the > 0 check, so an unmeasured cover
      // with such params asks for width 0.
      MeldelorImages.loader?.load(
          MeldelorImageRequest(
              coverView,
              coverUrl,
              MeldelorImageCrop.FILL_CENTER,
              coverView.width.takeIf { it > 0 } ?: coverView.layoutParams?.width?.takeIf { it > 0 } ?: 0))
    } else {
      // Clearing the drawable keeps a reused row from showing the previous item's cover.
      coverView.setImageDrawable(null)
    }

    if (tappable) {
      row.isClickable = true
      row.isFocusable = true
      // A null cover URL is passed on as an empty string.
      row.setOnClickListener { MeldelorCharacters.openDramaFromList(item.dramaId, item.title, item.coverUrl.orEmpty()) }
    } else {
      // The listener is cleared before isClickable is set to false, because setOnClickListener
      // turns clickable back on. This stops a reused row that was tappable in an earlier bind from
      // still responding.
      row.setOnClickListener(null)
      row.isClickable = false
      row.isFocusable = false
    }
  }
}
