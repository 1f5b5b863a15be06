/*
 * The character profile page: portrait or initial, name, role badge, fans, headline, subheadline,
 * about, tags, the featured series and the like and favorite buttons, with loading and
 * error-with-retry panes. It only draws CharacterDetailState; taps go to the view model. The
 * close button and animateDismiss slide the page out and then call onClose.
 */
package com.meldelor.sdk.characters.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.meldelor.sdk.characters.CharacterDetailPhase
import com.meldelor.sdk.characters.CharacterDetailSeriesRow
import com.meldelor.sdk.characters.CharacterDetailState
import com.meldelor.sdk.characters.CharacterDetailViewModel
import com.meldelor.sdk.core.image.MeldelorImageCrop
import com.meldelor.sdk.core.image.MeldelorImageRequest
import com.meldelor.sdk.core.image.MeldelorImages

internal class CharacterDetailView(
    context: Context,
    private val viewModel: CharacterDetailViewModel,
    private val onClose: () -> Unit,
) : FrameLayout(context) {
    private val portrait: ImageView
    private val initial: TextView
    private val name: TextView
    private val role: TextView
    private val fans: TextView
    private val headline: TextView
    private val subheadline: TextView
    private val about: TextView
    private val tags: TextView
    private val reactions: View
    private val like: TextView
    private val favorite: TextView
    private val seriesTitle: View
    private val series: LinearLayout
    private val loading: View
    private val error: View

    init {
        // Inflating with attachToRoot true makes the layout a child of this FrameLayout, so every
        // findViewById below finds its view.
        LayoutInflater.from(context).inflate(R.layout.meldelor_characters_character_detail, this, true)
        portrait = findViewById(R.id.meldelor_characters_detail_portrait)
        initial = findViewById(R.id.meldelor_characters_detail_avatar_initial)
        name = findViewById(R.id.meldelor_characters_detail_name)
        role = findViewById(R.id.meldelor_characters_detail_role)
        fans = findViewById(R.id.meldelor_characters_detail_fans)
        headline = findViewById(R.id.meldelor_characters_detail_headline)
        subheadline = findViewById(R.id.meldelor_characters_detail_subheadline)
        about = findViewById(R.id.meldelor_characters_detail_about)
        tags = findViewById(R.id.meldelor_characters_detail_tags)
        reactions = findViewById(R.id.meldelor_characters_detail_reactions)
        like = findViewById(R.id.meldelor_characters_detail_like)
        favorite = findViewById(R.id.meldelor_characters_detail_favorite)
        seriesTitle = findViewById(R.id.meldelor_characters_detail_series_title)
        series = findViewById(R.id.meldelor_characters_detail_series)
        loading = findViewById(R.id.meldelor_characters_detail_loading)
        error = findViewById(R.id.meldelor_characters_detail_error)
        // Taps only forward to the view model; the view changes only when the next state is passed
        // to render.
        like.setOnClickListener { viewModel.toggleLike() }
        favorite.setOnClickListener { viewModel.toggleFavorite() }
        findViewById<View>(R.id.meldelor_characters_detail_retry).setOnClickListener { viewModel.retry() }
        findViewById<View>(R.id.meldelor_characters_detail_close).setOnClickListener { animateDismiss() }
    }

    /**
     * Each call fully redraws from the given state, so render can be called with every state
     * emission in any order.
     */
    fun render(state: CharacterDetailState) {
        loading.visibility = if (state.phase == CharacterDetailPhase.LOADING) VISIBLE else GONE
        error.visibility = if (state.phase == CharacterDetailPhase.ERROR) VISIBLE else GONE
        bindCardPortrait(portrait, initial, state.portraitUrl, state.avatarInitial)
        name.text = state.name
        show(role, state.roleBadge, state.roleBadgeVisible)
        show(fans, state.fansLabel, state.fansVisible)
        show(headline, state.headline, state.headlineVisible)
        show(subheadline, state.subheadline, state.subheadlineVisible)
        show(about, state.about, state.aboutVisible)
        // Tags become hashtags joined by two spaces, e.g. ["cozy", "detective"] gives "#cozy
        // #detective".
        show(tags, state.tags.joinToString("  ") { "#$it" }, state.tagsVisible)
        reactions.visibility = if (state.reactionsVisible) VISIBLE else GONE
        like.isSelected = state.liked
        // E.g. liked with likeLabel "1.2k" gives "♥ ", the localized like string, a space and
        // "1.2k"; unliked uses the hollow heart.
        like.text = (if (state.liked) "♥ " else "♡ ") + context.getString(R.string.meldelor_characters_detail_like) + " " + state.likeLabel
        favorite.isSelected = state.favorited
        favorite.text = (if (state.favorited) "★ " else "☆ ") + context.getString(R.string.meldelor_characters_detail_favorite) + " " + state.favoriteLabel
        seriesTitle.visibility = if (state.seriesVisible) VISIBLE else GONE
        // Passing an empty list when series are hidden makes renderSeries hide every existing row.
        renderSeries(if (state.seriesVisible) state.series else emptyList())
    }

    private fun show(view: TextView, text: String, visible: Boolean) {
        view.text = text
        view.visibility = if (visible) VISIBLE else GONE
    }

    /** Rows are reused by index; extra rows are hidden. Only tappable rows open their series. */
    private fun renderSeries(rows: List<CharacterDetailSeriesRow>) {
        rows.forEachIndexed { index, item ->
            val row = series.getChildAt(index)
                ?: LayoutInflater.from(context).inflate(R.layout.meldelor_characters_character_detail_series, series, false).also { series.addView(it) }
            row.visibility = VISIBLE
            row.findViewById<TextView>(R.id.meldelor_characters_detail_series_item_title).text = item.title
            show(row.findViewById(R.id.meldelor_characters_detail_series_tagline), item.tagline, item.taglineVisible)
            show(row.findViewById(R.id.meldelor_characters_detail_series_likes), item.likesLabel, item.likesVisible)
            val cover = row.findViewById<ImageView>(R.id.meldelor_characters_detail_series_cover)
            // Clearing the drawable when there is no cover keeps a reused row from showing the
            // previous series' image; if no image loader is set, no cover is loaded.
            if (item.coverUrl.isNotEmpty()) {
                MeldelorImages.loader?.load(MeldelorImageRequest(cover, item.coverUrl, MeldelorImageCrop.FILL_CENTER))
            } else {
                cover.setImageDrawable(null)
            }
            row.isClickable = item.tappable
            // Setting the listener to null on untappable rows removes any listener left by an
            // earlier bind of that row.
            row.setOnClickListener(if (item.tappable) View.OnClickListener { viewModel.openSeries(item.key) } else null)
        }
        for (index in rows.size until series.childCount) series.getChildAt(index).visibility = GONE
    }

    /** Slides the page down and fades it, then calls onClose; repeated calls do nothing. */
    fun animateDismiss() {
        // isEnabled works as a one-shot guard; nothing in this view turns it back on.
        if (!isEnabled) return
        isEnabled = false
        // The page moves down by a quarter of its height, e.g. 200 px for an 800 px tall view, and
        // onClose runs only after the animation ends.
        animate().translationY(height * 0.25f).alpha(0f).setDuration(DISMISS_MS).withEndAction { onClose() }.start()
    }

    private companion object {
        const val DISMISS_MS = 200L
    }
}
