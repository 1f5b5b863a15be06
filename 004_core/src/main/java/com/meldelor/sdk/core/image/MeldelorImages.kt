/*
 * Holds one process-wide loader that install sets and dispatch reads; dispatch passes each request
 * to it and reports whether the callback will be invoked.
 */
package com.meldelor.sdk.core.image

/**
 * 图片加载器的安装入口。宿主一行接入：`MeldelorImages.install(加载器实例)`。
 */
public object MeldelorImages {
    /**
     * Volatile, so a loader installed on one thread is seen by dispatch on other threads.
     */
    @Volatile
    private var current: MeldelorImageLoader? = null

    /** 安装（或替换）宿主的图片加载器。传 null 清除。 */
    @JvmStatic
    public fun install(loader: MeldelorImageLoader?) {
        current = loader
    }

    /** 当前安装的加载器；未安装时为 null。 */
    @JvmStatic
    public val loader: MeldelorImageLoader? get() = current

    /**
     * 交给加载器；**返回 [onResult] 是否会被回调**：未安装、加载器不回告结果或未传 [onResult] 时为 false。
     */
    @JvmStatic
    public fun dispatch(
        request: MeldelorImageRequest,
        onResult: MeldelorImageResultCallback?,
    ): Boolean {
        val loader = current ?: return false
        val reporting = loader as? MeldelorImageResultLoader
        if (reporting != null && onResult != null) {
            reporting.load(request, onResult)
            return true
        }
        // The callback is dropped here when the loader cannot report or none was given, hence
        // false.
        loader.load(request)
        return false
    }
}
