package com.meldelor.sdk.core.image

import android.widget.ImageView

/**
 * 图片加载器契约；宿主在 Application 里安装一次，库对 Glide / Coil 零符号依赖。
 *
 * 安装方式：`MeldelorImages.install(loader)`。
 */
public interface MeldelorImageLoader {
    /**
     * Sole load path; placeholders, error images, fade-in and caching are the loader's choice.
     */
    public fun load(request: MeldelorImageRequest)

    /** 取消指定 View 的未完成加载（Holder 复用、页面销毁时调用）。缺省空实现，宿主适配器可忽略。 */
    public fun cancel(target: ImageView) {}
}
