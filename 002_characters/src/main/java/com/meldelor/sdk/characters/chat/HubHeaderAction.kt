/*
 * Pairs a header icon and accessibility text with its click callback.
 */
package com.meldelor.sdk.characters.chat

import androidx.annotation.DrawableRes

class HubHeaderAction(
    @DrawableRes
    val iconResId: Int,
    val contentDescription: String,
    val onInvoke: () -> Unit,
)
