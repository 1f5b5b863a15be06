/*
 * Holds one chat image tile's render values.
 */
package com.meldelor.sdk.characters.chat

/**
 * Without a separate fullscreenUrl, the viewer opens the tile's url.
 */
data class ChatImageDisplay(
    val url: String,
    val caption: String,
    val hasCaption: Boolean,
    /** Aspect ratio string for the tile. */
    val dimensionRatio: String,
    val fullscreenUrl: String = url,
    val pixelWidth: Int = 0,
    val pixelHeight: Int = 0,
)
