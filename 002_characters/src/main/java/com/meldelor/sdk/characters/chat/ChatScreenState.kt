package com.meldelor.sdk.characters.chat

import androidx.annotation.DrawableRes

/**
 * Snapshot of the chat screen state. UI modules observe this and render the
 * chat screen from these fields.
 */
data class ChatScreenState(
    val title: String,
    val avatarUrl: String?,
    /** Avatar initial for the avatar placeholder. */
    val avatarInitial: String,
    /**
     * Drawable resource id of the avatar's fallback icon; 0 = none.
     */
    @DrawableRes val avatarFallbackIconRes: Int = 0,
    /** Timeline items, in display order. */
    val items: List<ChatTimelineItem>,
    /** AI typing indicator. */
    val typing: Boolean,
    val composerEnabled: Boolean,
    val composerVisible: Boolean,
    /**
     * Hint describing why the conversation can't be replied to. Empty by default.
     */
    val notRepliableHint: String = "",
    val quotaExhausted: Boolean,
    val phase: ChatScreenPhase,
    /** Show the offline-retry banner. */
    val showOfflineBanner: Boolean,
    /** Show the free-quota badge in the app bar. */
    val quotaBadgeVisible: Boolean,
    /** Remaining free quota (shown as the badge number). */
    val quotaRemaining: Int,
    /** Current CTA mode of the free-quota badge. */
    val conversionMode: ChatConversionMode,
    /** Action label to display on the free-quota badge. */
    val conversionActionLabel: String,
    /** Whether title-area navigation entry is visible. */
    val navigationVisible: Boolean,
    /** Resolved drawable resource id for navigation icon. */
    @DrawableRes val navigationIconResId: Int,
    /** Whether in-room report entry should be visible; default true. */
    val roomReportVisible: Boolean = true,
    /** Show the AI-generated content disclaimer banner. */
    val showDisclaimer: Boolean,
    /** Show the "AI" badge; default true. */
    val showAiBadge: Boolean = true,
    /**
     * Whether the in-chat selfie entry is visible; default true.
     */
    val selfieVisible: Boolean = true,
    /**
     * Whether tapping the room title-bar character may open the character
     * profile; default true.
     */
    val characterProfileEnabled: Boolean = true,
    /**
     * Suggested chips for the current room. Empty by default.
     */
    val suggestedChips: List<ChatSuggestedChip> = emptyList(),
    /**
     * Quick-menu entries. Empty = no menu to render.
     */
    val quickMenu: List<ChatQuickMenuItem> = emptyList(),
    /**
     * Custom title for the suggested chips, null = the default.
     */
    val suggestedChipsTitle: String? = null,
    /**
     * The composer's current draft text. Empty by default.
     */
    val draftText: String = ""
)
