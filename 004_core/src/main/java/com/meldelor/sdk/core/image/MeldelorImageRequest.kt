package com.meldelor.sdk.core.image

import android.widget.ImageView

/**
 * 一次图片加载请求。库只声明「要加载什么、填到哪个 View、按什么构图裁切」；
 * 占位图、错误图、渐显与磁盘缓存由宿主在自己的加载器里配置。
 *
 * @param target 目标 [ImageView]。
 * @param url 图片地址（直接传给加载器）。
 * @param crop 裁切构图（见各枚举值）。
 * @param sizeHintPx 该图渲染时的长边像素；0 表示调用方未知。
 */
public data class MeldelorImageRequest(
    val target: ImageView,
    val url: String,
    val crop: MeldelorImageCrop,
    val sizeHintPx: Int = 0,
) {
    /**
     * ERROR level makes any caller use fail to compile, while the suppression keeps this getter
     * compiling. Only CIRCLE yields true.
     */
    @Suppress("DEPRECATION_ERROR")
    @Deprecated(
        "circleCrop 只说得出「圆不圆」，其余四种构图全落进一个匿名的 false —— " +
            "宿主因此把竖版立绘按聊天图居中裁掉了头（0285）。改用 crop: MeldelorImageCrop。",
        replaceWith = ReplaceWith("crop == MeldelorImageCrop.CIRCLE", "com.meldelor.sdk.core.image.MeldelorImageCrop"),
        level = DeprecationLevel.ERROR,
    )
    public val circleCrop: Boolean
        get() = crop == MeldelorImageCrop.CIRCLE
}
