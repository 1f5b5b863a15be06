/*
 * One pager page of the full-screen viewer, keyed to its timeline item.
 */
package com.meldelor.sdk.characters.chat

data class ChatImageGalleryItem(
    val key: String,
    val url: String,
    val pixelWidth: Int,
    val pixelHeight: Int,
)
