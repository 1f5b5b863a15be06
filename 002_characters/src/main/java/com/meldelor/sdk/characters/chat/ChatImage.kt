/*
 * Models a shared chat image plus derived views: the URL to list, whether both dimensions are
 * positive, and whether a caption exists.
 */
package com.meldelor.sdk.characters.chat

/**
 * A character image shared in chat.
 */
data class ChatImage(
    val url: String,
    val thumbnailUrl: String?,
    val width: Int?,
    val height: Int?,
    val caption: String,
) {
    /** URL for list display: the non-blank thumbnail when present, otherwise [url]. */
    val listUrl: String get() = thumbnailUrl?.takeIf { it.isNotBlank() } ?: url

    /** True when real pixel dimensions are known (non-zero). */
    val hasKnownSize: Boolean get() = (width ?: 0) > 0 && (height ?: 0) > 0

    /**
     * Whitespace-only captions count as absent.
     */
    val hasCaption: Boolean get() = caption.isNotBlank()
}
