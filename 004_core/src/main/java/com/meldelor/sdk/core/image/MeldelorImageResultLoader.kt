/*
 * Adds a load overload that reports success or failure through a callback, alongside the plain
 * load.
 */
package com.meldelor.sdk.core.image

import android.widget.ImageView

/**
 * 能回告加载成败的 [MeldelorImageLoader]；宿主需要知道成败时才实现它。
 */
public interface MeldelorImageResultLoader : MeldelorImageLoader {
    /**
     * 加载完成后经 [onResult] 回告成败；只回告结果，不改变任何加载行为。
     */
    public fun load(
        request: MeldelorImageRequest,
        onResult: MeldelorImageResultCallback,
    )

    /** 不关心结果的调用走这里，结果被忽略。 */
    override fun load(request: MeldelorImageRequest) {
        // The empty callback discards the result, so callers who don't care still go through the
        // reporting load.
        load(request) { _, _ -> }
    }
}
