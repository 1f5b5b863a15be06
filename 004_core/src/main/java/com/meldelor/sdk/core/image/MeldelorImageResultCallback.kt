package com.meldelor.sdk.core.image

/**
 * 加载结果回调。回调里带上请求本身，调用方无需另行捕获原请求。
 */
public fun interface MeldelorImageResultCallback {
    /** @param success 图片是否已成功加载进 [MeldelorImageRequest.target]。 */
    public fun onResult(request: MeldelorImageRequest, success: Boolean)
}
