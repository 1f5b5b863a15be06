package com.meldelor.sdk.characters.ui

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

/** 发现卡片的圆角轮廓：整张卡片 12dp 圆角。 */
internal object DiscoveryCardOutline : ViewOutlineProvider() {
    private const val RADIUS_DP = 12f

    override fun getOutline(view: View, outline: Outline) {
        outline.setRoundRect(0, 0, view.width, view.height, RADIUS_DP * view.resources.displayMetrics.density)
    }
}
