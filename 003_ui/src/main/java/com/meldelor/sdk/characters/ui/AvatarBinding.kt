/*
 * Binds a round avatar into an image view and an initial-letter view. When an image loader is
 * registered and the URL is non-empty, it requests a circle-cropped image. Otherwise it shows a
 * fallback icon clipped to a circle, or, with no icon, only the initial. Each branch sets
 * visibility, clipping and outline itself, so a view that was bound before does not keep the
 * previous branch's state.
 */
package com.meldelor.sdk.characters.ui

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.ImageView
import android.widget.TextView
import com.meldelor.sdk.core.image.MeldelorImageCrop
import com.meldelor.sdk.core.image.MeldelorImageLoader
import com.meldelor.sdk.core.image.MeldelorImageRequest
import com.meldelor.sdk.core.image.MeldelorImages

const val AVATAR_BUCKET_DP = 120

/** Maps every requested avatar size to a single size bucket. */
fun quantizedAvatarSizeDp(sizeDp: Int): Int = AVATAR_BUCKET_DP

/**
 * Shared provider whose oval spans the view's full current bounds, so clipping follows any resize.
 */
private val circleOutlineProvider = object : ViewOutlineProvider() {
    override fun getOutline(view: View, outline: Outline) {
        outline.setOval(0, 0, view.width, view.height)
    }
}

fun bindCircleAvatar(
    image: ImageView,
    initial: TextView,
    url: String?,
    initialText: String,
    sizeDp: Int,
    fallbackIconRes: Int = 0,
) {
    initial.text = initialText
    val loader: MeldelorImageLoader? = MeldelorImages.loader
    if (loader != null && !url.isNullOrEmpty()) {
        initial.visibility = View.VISIBLE
        image.visibility = View.VISIBLE
        image.clipToOutline = false
        image.outlineProvider = ViewOutlineProvider.BACKGROUND
        // The pixel size always comes from the bucket, not from sizeDp: at density 2.0, any sizeDp
        // gives 240 px.
        val sizePx = (quantizedAvatarSizeDp(sizeDp) * image.resources.displayMetrics.density).toInt()
        loader.load(
            MeldelorImageRequest(
                image,
                url,
                MeldelorImageCrop.CIRCLE,
                sizePx,
            ),
        )
        return
    }

    if (fallbackIconRes != 0) {
        // Cancels any load still pending for this view, so it cannot later replace the fallback
        // icon.
        loader?.cancel(image)
        image.setImageDrawable(null)
        image.setImageResource(fallbackIconRes)
        image.outlineProvider = circleOutlineProvider
        image.clipToOutline = true
        image.visibility = View.VISIBLE
        initial.visibility = View.GONE
        return
    }

    // With no loadable URL and no icon, only the initial shows and the image view is emptied and
    // hidden.
    initial.visibility = View.VISIBLE
    loader?.cancel(image)
    image.setImageDrawable(null)
    image.clipToOutline = false
    image.outlineProvider = ViewOutlineProvider.BACKGROUND
    image.visibility = View.GONE
}

/**
 * The portrait twin of [bindCircleAvatar]: with a loader and a URL the portrait is loaded
 * top-anchored (a centre crop would cut off a standing figure's head), sized to the slot's width;
 * otherwise the load is cancelled and only the initial shows. Every branch sets both views, since
 * slots are reused.
 */
fun bindCardPortrait(
    image: ImageView,
    initial: TextView,
    url: String?,
    initialText: String,
) {
    initial.text = initialText
    val loader = MeldelorImages.loader
    if (loader != null && !url.isNullOrEmpty()) {
        image.visibility = View.VISIBLE
        initial.visibility = View.VISIBLE
        val widthPx = image.width.takeIf { it > 0 } ?: image.layoutParams?.width?.takeIf { it > 0 } ?: 0
        loader.load(MeldelorImageRequest(image, url, MeldelorImageCrop.FILL_TOP, widthPx))
        return
    }
    loader?.cancel(image)
    image.setImageDrawable(null)
    image.visibility = View.GONE
    initial.visibility = View.VISIBLE
}
