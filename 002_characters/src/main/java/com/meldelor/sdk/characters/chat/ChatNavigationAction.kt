package com.meldelor.sdk.characters.chat

/**
 * An invokable navigation action with an optional icon resource id (0 for none).
 */
class ChatNavigationAction @JvmOverloads constructor(
    val onInvoke: () -> Unit,
    val iconResId: Int = 0,
)
