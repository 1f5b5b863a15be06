/*
 * Builds and refreshes a horizontally scrolling row of tappable chips from a list of quick-menu
 * items. Rendering sets the bar's visibility, skips the rebuild when the list equals the one last
 * shown, and otherwise inflates one chip per item. Each chip shows the item's text, may show an
 * icon, and sends the item's id to the intents when tapped.
 */
package com.meldelor.sdk.characters.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.meldelor.sdk.characters.chat.ChatComposerIntents
import com.meldelor.sdk.characters.chat.ChatQuickMenuItem
import kotlin.jvm.JvmOverloads

/**
 * The conversation's shortcut-button row: a horizontally scrolling strip of chips. Each chip's tap
 * is routed back through [com.meldelor.sdk.characters.chat.ChatComposerIntents.tapQuickMenuItem].
 *
 * Each chip shows the item's display text and, when [QuickMenuIcons] resolves a drawable for the
 * item's `icon` concept, that icon as a leading glyph. A concept with no drawable renders
 * text-only.
 *
 * The bar hides itself when there are no items.
 */
public class QuickMenuBar
@JvmOverloads
constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : HorizontalScrollView(context, attrs) {
    // The scroll view's only child. Its tag holds the list last rendered, which is what makes
    // repeat renders cheap.
    private val row: LinearLayout = LinearLayout(context)

    init {
        isHorizontalScrollBarEnabled = false
        row.orientation = LinearLayout.HORIZONTAL
        addView(
            row,
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ),
        )
    }

    /**
     * Render [items] as tappable chips, wiring each chip's tap to [intents]. The leading glyph comes
     * from [QuickMenuIcons.resolve].
     *
     * Idempotent for an unchanged item list: the row is rebuilt only when [items] differs from the
     * list last rendered.
     */
    public fun render(
        items: List<ChatQuickMenuItem>,
        intents: ChatComposerIntents,
    ) {
        render(items, intents, FROM_TOKEN)
    }

    /**
     * [render] with an injectable icon resolver. The public [render] delegates here with
     * [FROM_TOKEN].
     */
    internal fun render(
        items: List<ChatQuickMenuItem>,
        intents: ChatComposerIntents,
        iconResOf: (ChatQuickMenuItem) -> Int,
    ) {
        // Visibility is set before the equality check, so it stays correct even when the rebuild
        // is skipped.
        visibility = if (items.isEmpty()) GONE else VISIBLE
        // Lists are compared with `==`, element by element, so an equal but newly built list also
        // skips the rebuild and keeps the current scroll position.
        if (row.tag == items) return
        row.tag = items
        row.removeAllViews()
        val inflater = LayoutInflater.from(context)
        items.forEach { item ->
            val chip =
                inflater.inflate(
                    R.layout.meldelor_characters_quick_menu_item,
                    row,
                    false,
                )
            chip.findViewById<TextView>(R.id.meldelor_characters_quick_menu_item_text).text =
                item.display
            chip.setOnClickListener { intents.tapQuickMenuItem(item.id) }
            // Each chip is freshly inflated, so bindIcon only has to show an icon and never has to
            // clear one left by a previous item.
            bindIcon(chip.findViewById(R.id.meldelor_characters_quick_menu_item_icon), iconResOf(item))
            row.addView(chip)
        }
        // A fresh option set should start at its leading edge, not wherever the old one was scrolled.
        scrollTo(0, 0)
    }

    /**
     * Paint the leading glyph, or leave the chip text-only when [res] is `0` or its drawable
     * cannot be loaded.
     */
    private fun bindIcon(
        icon: ImageView,
        res: Int,
    ) {
        if (res == 0) return
        // Any exception while loading, such as a resource id that does not exist, becomes null and
        // leaves the chip text-only.
        val drawable = runCatching { context.getDrawable(res) }.getOrNull() ?: return
        icon.setImageDrawable(drawable)
        icon.visibility = VISIBLE
    }

    // The default resolver is a single shared lambda that only maps the item's icon concept
    // through QuickMenuIcons.
    private companion object {
        /** Default [render]'s resolver — the [QuickMenuIcons] lookup of the item's icon concept. */
        val FROM_TOKEN: (ChatQuickMenuItem) -> Int = { QuickMenuIcons.resolve(it.icon) }
    }
}
