/*
 * Passes messages through as visibleTimeline without filtering or sorting them.
 */
package com.meldelor.sdk.characters.chat

// Builds the content slice from the messages, the typing indicator and the
// streaming agent bubbles.
internal object ContentSliceConstructor {
    /**
     * The operator invoke lets callers write ContentSliceConstructor(messages, typing, bubbles);
     * nothing inside suspends.
     */
    suspend operator fun invoke(
        messages: List<ChatMessage>,
        typing: TypingIndicator,
        streamingBubbles: List<AgentStreamingBubble>
    ) = ChatViewModel.ContentSlice(
        messages = messages,
        typing = typing,
        streams = streamingBubbles
    )
}
