package com.meldelor.sdk.characters.chat

/**
 * Immutable snapshot of the Hub screen's displayable state.
 */
data class HubState(
    val items: List<HubRowItem>,
    val phase: HubPhase = HubPhase.READY,
    /**
     * Error banner flag set when the roster failed to load while the rest
     * of the Hub loaded.
     */
    val showRosterErrorBanner: Boolean = false,
    /** Whether the Hub's top header/toolbar is shown; `true` by default. */
    val headerVisible: Boolean = true,
    /** Toolbar title, or `null` if absent. */
    val headerTitle: String? = null,
    /** `true` when the host wired a header-action icon. */
    val headerActionVisible: Boolean = false,
    /** Drawable resource id for the header-action icon. */
    val headerActionIconResId: Int = 0,
    /** TalkBack label for the header-action icon. */
    val headerActionContentDescription: String = "",
    /** `true` when the notifications bell is shown. */
    val headerNotificationsVisible: Boolean = false,
    /** `true` when the inbox has unread messages. */
    val headerNotificationsHasUnread: Boolean = false,
    /** Backend inbox room id to open on bell tap. */
    val headerNotificationsRoomId: String = "",
    /** `true` when the discovery strip is shown. */
    val discoveryVisible: Boolean = false,
    /** Discovery cards; empty = strip hidden. */
    val discoveryCards: List<HubDiscoveryCard> = emptyList(),
)
