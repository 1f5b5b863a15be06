/*
 * Declares the callbacks a chat screen invokes for composer, menu, report and navigation actions,
 * so a host can route them through its own pipeline. Sending, resending, marking read, retrying,
 * conversion, closing and navigating up are abstract, while chips, menu picks, text edits and room
 * reports have empty defaults. Each begin* method puts a richer return value on top of a plain
 * callback. By default it calls its matching void method and returns null, so a host that
 * overrides only the void method still has its action run.
 */
package com.meldelor.sdk.characters.chat

import com.meldelor.sdk.characters.CharacterDetailViewModel

/**
 * The composer/menu/action event surface a chat screen calls back into, so a host can
 * route composer actions through its own pipeline.
 */
public interface ChatComposerIntents {
    /** Sends [text] over the room's outbound path. */
    public fun send(text: String)

    /** A suggested-chip tap. No-op default. */
    public fun tapSuggestedChip(chipId: String) {
    }

    /** A quick-menu pick. No-op default. */
    public fun tapQuickMenuItem(itemId: String) {
    }

    /** Called on every composer edit with the composer's current text. No-op default. */
    public fun composerTextChanged(text: String) {
    }

    /** Resends a failed outbox entry by its client-assigned [txnId]. */
    public fun resend(txnId: String)

    /** Marks the room read through [streamOrder]. */
    public fun markReadTo(streamOrder: Long)

    /** Retries loading the timeline. */
    public fun retryLoad()

    /** Runs the conversion action. */
    public fun invokeConversionAction()

    /** Closes the conversation. */
    public fun closeChat()

    /** Navigates up. */
    public fun navigateUp()

    /** Reports [item]. */
    public fun reportMessage(item: ChatTimelineItem)

    /** Reports the room. No-op default. */
    public fun reportRoom() {}

    /**
     * Begins a report session for [item]. The default calls [reportMessage] and returns
     * null; override to hand back a [ChatReportSession].
     */
    public fun beginReport(item: ChatTimelineItem): ChatReportSession? {
        // Delegating here keeps hosts that override only reportMessage working when the screen
        // calls beginReport. The null return means no session is offered.
        reportMessage(item)
        return null
    }

    /**
     * Like [beginReport] but scoped to the room rather than a single item. The default
     * calls [reportRoom] and returns null.
     */
    public fun beginRoomReport(): ChatReportSession? {
        reportRoom()
        return null
    }

    /** Opens the room's character profile. No-op default. */
    public fun openCharacterProfile() {}

    /**
     * Like [openCharacterProfile] but returns a [CharacterDetailViewModel] the host can
     * render. The default calls [openCharacterProfile] and returns null.
     */
    public fun beginCharacterProfile(): CharacterDetailViewModel? {
        // Returning null tells the caller there is no view model to render, after the plain
        // callback has already run.
        openCharacterProfile()
        return null
    }
}
