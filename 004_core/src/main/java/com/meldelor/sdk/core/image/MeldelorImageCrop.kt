package com.meldelor.sdk.core.image

/**
 * 图片裁切模式，由 [MeldelorImageRequest.crop] 携带，宿主据此选择对应的缩放方式。
 */
public enum class MeldelorImageCrop {
    /** 原貌，不裁切，整图缩放进控件（对应 `ImageView.ScaleType.FIT_CENTER`）。 */
    ORIGINAL,

    /** 居中裁切填满控件（对应 `ImageView.ScaleType.CENTER_CROP`）。 */
    FILL_CENTER,

    /** 填满控件、顶部对齐，超出部分裁去底部。 */
    FILL_TOP,

    /** 圆形裁切（头像）。 */
    CIRCLE,
}
