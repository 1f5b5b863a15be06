/*
 * Pairs a display label with the callback that runs when the conversion action is invoked.
 */
package com.meldelor.sdk.characters.chat

public class ChatConversionAction(
    public val label: String,
    public val onInvoke: () -> Unit,
)
