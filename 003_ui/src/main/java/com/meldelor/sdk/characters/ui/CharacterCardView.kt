/*
 * Inflates a title and subtitle layout into a vertical layout and fills it from a
 * CharacterCardDisplay. It can also cap its own measured width at a limit read from its
 * attributes.
 */
package com.meldelor.sdk.characters.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.meldelor.sdk.characters.CharacterCardDisplay

/**
 * Host-embeddable prose card. Bind data via [bind].
 *
 * When a positive max content width is read from the attributes, the card's
 * measured width is capped at it.
 */
class CharacterCardView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * A value of zero or less turns the cap off, and measuring proceeds unchanged.
     */
    private val maxContentWidth: Int = readMaxWidth(context, attrs)

    private val titleView: TextView
    private val subtitleView: TextView

    init {
        orientation = VERTICAL
        LayoutInflater.from(context).inflate(R.layout.meldelor_characters_card_view, this, true)
        titleView = findViewById(R.id.meldelor_characters_card_title)
        subtitleView = findViewById(R.id.meldelor_characters_card_subtitle)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (maxContentWidth <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            return
        }
        val mode = MeasureSpec.getMode(widthMeasureSpec)
        val size = MeasureSpec.getSize(widthMeasureSpec)
        // With a cap of 300 px: an UNSPECIFIED spec becomes AT_MOST 300, and an EXACTLY or AT_MOST
        // spec of 400 becomes AT_MOST 300. A spec of 250 is passed through as is. An EXACTLY spec
        // wider than the cap is therefore relaxed to AT_MOST.
        val capped = when (mode) {
            MeasureSpec.UNSPECIFIED -> MeasureSpec.makeMeasureSpec(maxContentWidth, MeasureSpec.AT_MOST)
            else -> if (size > maxContentWidth) {
                MeasureSpec.makeMeasureSpec(maxContentWidth, MeasureSpec.AT_MOST)
            } else {
                widthMeasureSpec
            }
        }
        super.onMeasure(capped, heightMeasureSpec)
    }

    /** Bind the display payload to the two text slots. */
    fun bind(display: CharacterCardDisplay) {
        titleView.text = display.title
        subtitleView.text = display.subtitle
    }
}

/** The `meldelor_maxContentWidth` attribute in px; 0 (no cap) when absent. */
internal fun readMaxWidth(context: Context, attrs: AttributeSet?): Int {
    val a = context.obtainStyledAttributes(attrs, R.styleable.MeldelorCharacterCardView)
    try {
        return a.getDimensionPixelSize(R.styleable.MeldelorCharacterCardView_meldelor_maxContentWidth, 0)
    } finally {
        a.recycle()
    }
}
