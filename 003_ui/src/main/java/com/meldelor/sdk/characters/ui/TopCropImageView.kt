/*
 * Scales the image to cover the padded content box, centers it horizontally and pins its top edge.
 * The matrix is recomputed whenever the drawable or the view's frame changes.
 */
package com.meldelor.sdk.characters.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.ImageView
import kotlin.math.max

/** ImageView that fills its bounds (horizontally centered crop) and anchors the crop to the top. */
internal class TopCropImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ImageView(context, attrs) {

    private val cropMatrix = Matrix()

    init {
        // ImageView applies imageMatrix only in MATRIX scale type.
        scaleType = ScaleType.MATRIX
    }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        applyTopCrop()
    }

    override fun setImageBitmap(bm: Bitmap?) {
        super.setImageBitmap(bm)
        applyTopCrop()
    }

    override fun setImageResource(resId: Int) {
        super.setImageResource(resId)
        applyTopCrop()
    }

    /**
     * This runs after the frame is set, so width and height are the new size. Before the first
     * layout they are zero and applyTopCrop returns early.
     */
    override fun setFrame(l: Int, t: Int, r: Int, b: Int): Boolean {
        val changed = super.setFrame(l, t, r, b)
        applyTopCrop()
        return changed
    }

    private fun applyTopCrop() {
        val d = drawable ?: return
        val dw = d.intrinsicWidth.toFloat()
        val dh = d.intrinsicHeight.toFloat()
        val vw = (width - paddingLeft - paddingRight).toFloat()
        val vh = (height - paddingTop - paddingBottom).toFloat()
        if (dw <= 0f || dh <= 0f || vw <= 0f || vh <= 0f) return
        // max picks the larger ratio so both sides are covered. A 1000x2000 box and a 500x500
        // image give scale 4, which makes a 2000x2000 image shifted left by 500px; y stays 0, so
        // the overflow is cut from the bottom.
        val scale = max(vw / dw, vh / dh)
        cropMatrix.setScale(scale, scale)
        cropMatrix.postTranslate((vw - dw * scale) / 2f, 0f)
        imageMatrix = cropMatrix
    }
}
