/*
 * Turns chat-flow UI and send events into named analytics events with parameter maps and hands
 * each to MeldelorAnalyticsHub.track, or to MeldelorScreenTracker for screen enter and leave.
 * Conversation events start from AnalyticsScope.params() and add event keys with map plus, where a
 * right-hand key replaces an equal left-hand one; discovery, card-click and home-card events build
 * their own maps. Impressions that repeat on re-render first pass through set-backed ledgers, and
 * an add that returns false means the event was already sent. Those ledgers live for the process
 * and only the test reset functions clear them.
 */
package com.meldelor.sdk.characters.chat

import com.meldelor.sdk.core.analytics.MeldelorAnalyticsHub
import com.meldelor.sdk.core.analytics.MeldelorScreenTracker
import java.util.Locale

/**
 * Analytics vocabulary of the characters chat flow. All events are tracked through
 * [MeldelorAnalyticsHub] from here. Only params are sent, never message content.
 *
 *  • chat_view / chat_close carry the conversation scope params.
 *  • paywall_impression / paywall_click add `mode` and `has_action`.
 *  • message_sent (+txn_id) / message_failed (+txn_id or error class) / message_resend (+txn_id).
 *  • quota_exhausted / quota_change (role_id, remaining, unlimited, exhausted).
 */
public object CharacterAnalytics {

    /**
     * Event names are the wire identifiers passed to track, so renaming a value changes what
     * downstream reporting receives.
     */
    public const val HUB_VIEW: String = "meldelor_hub_view"
    public const val CHAT_VIEW: String = "meldelor_chat_view"
    public const val CHAT_CLOSE: String = "meldelor_chat_close"

    // Screen names passed to MeldelorScreenTracker.
    public const val SCREEN_HUB: String = "hub"
    public const val SCREEN_CHAT: String = "chat"
    public const val PAYWALL_IMPRESSION: String = "meldelor_paywall_impression"
    public const val PAYWALL_CLICK: String = "meldelor_paywall_click"
    // Hotspot bubble and the connection / role picker sheets.
    public const val HOTSPOT_IMPRESSION: String = "meldelor_hotspot_impression"
    public const val HOTSPOT_CLICK: String = "meldelor_hotspot_click"
    public const val SHEET_CONNECT_IMPRESSION: String = "meldelor_sheet_connect_impression"
    public const val SHEET_CONNECT_CHAT_NOW: String = "meldelor_sheet_connect_chat_now"
    public const val SHEET_CONNECT_KEEP_WATCH: String = "meldelor_sheet_connect_keep_watch"
    public const val SHEET_ROLES_IMPRESSION: String = "meldelor_sheet_roles_impression"
    public const val SHEET_ROLES_SELECT: String = "meldelor_sheet_roles_select"
    public const val MESSAGE_SENT: String = "meldelor_message_sent"
    public const val MESSAGE_FAILED: String = "meldelor_message_failed"
    public const val MESSAGE_RESEND: String = "meldelor_message_resend"
    public const val QUOTA_EXHAUSTED: String = "meldelor_quota_exhausted"
    public const val QUOTA_CHANGE: String = "meldelor_quota_change"

    // Chips and quick menu.
    public const val CHIPS_IMPRESSION: String = "meldelor_chips_impression"
    public const val CHIP_CLICK: String = "meldelor_chip_click"
    public const val QUICK_MENU_CLICK: String = "meldelor_quick_menu_click"

    // ─────────────────────────────────────────────────────────────────────────
    // Discovery page funnel. These events carry only their own params, not the conversation scope.
    public const val DISCOVERY_IMPRESSION: String = "meldelor_discovery_impression"
    public const val DISCOVERY_CHAT_CLICK: String = "meldelor_discovery_chat_click"
    public const val DISCOVERY_CARD_CLICK: String = "meldelor_discovery_card_click"
    public const val DISCOVERY_SHUFFLE: String = "meldelor_discovery_shuffle"
    public const val DISCOVERY_MORE_CLICK: String = "meldelor_discovery_more_click"

    // In-chat character card: impression on first mount per card message, click on a row's chat affordance.
    public const val CARD_IMPRESSION: String = "meldelor_card_impression"
    public const val CARD_CLICK: String = "meldelor_card_click"

    // Chat affordance of a home feed character card. Params: {role_id, index, source}.
    public const val HOME_CHARACTER_CHAT_CLICK: String = "meldelor_home_character_chat_click"

    /**
     * Shared key names for the discovery and card events; some builders below spell pool_size and
     * index as literals, so a rename here reaches only the uses of these constants.
     */
    private const val PARAM_POOL_SIZE: String = "pool_size"
    private const val PARAM_INDEX: String = "index"
    private const val PARAM_CARD_TYPE: String = "card_type"

    // ─────────────────────────────────────────────────────────────────────────
    // Role picker sheet
    // ─────────────────────────────────────────────────────────────────────────

    /** Role picker sheet shown. Params: drama/episode + source + `character_count`. */
    @JvmStatic
    public fun rolePickerShown(display: RolePickerDisplay) {
        // Plus with a single pair appends character_count, the number of rows in display.items,
        // after the drama, episode and source keys.
        MeldelorAnalyticsHub.track(SHEET_ROLES_IMPRESSION, display.analyticsParams() + ("character_count" to display.items.size))
    }

    /**
     * A role row was picked. Params: drama/episode + source + role_id + `chatted`.
     */
    @JvmStatic
    public fun rolePickerSelected(display: RolePickerDisplay, item: HubRowItem) {
        // role_id and chatted come from the picked row, not the sheet, so each select event
        // describes one row.
        MeldelorAnalyticsHub.track(SHEET_ROLES_SELECT, display.analyticsParams() + mapOf("role_id" to item.characterId, "chatted" to item.chatted))
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Hotspot bubble and connection sheet
    // ─────────────────────────────────────────────────────────────────────────

    /** Hotspot bubble shown. Params: role_id, drama/episode, source=hotspot. */
    internal fun hotspotBubbleShown(display: HotspotBubbleDisplay) {
        // Impression and click build the same map from the display, so both events carry identical
        // keys and values.
        MeldelorAnalyticsHub.track(HOTSPOT_IMPRESSION, display.analyticsParams())
    }

    /** Hotspot bubble tapped. Params as [hotspotBubbleShown]. */
    internal fun hotspotBubbleTapped(display: HotspotBubbleDisplay) {
        MeldelorAnalyticsHub.track(HOTSPOT_CLICK, display.analyticsParams())
    }

    /** Connection sheet shown. */
    @JvmStatic
    public fun connectionSheetShown(display: ConnectionSheetDisplay) {
        // The connection sheet map fixes source to ChatSource.HOTSPOT.wire, so every connection
        // sheet event reports the hotspot source.
        MeldelorAnalyticsHub.track(SHEET_CONNECT_IMPRESSION, display.analyticsParams())
    }

    /** The sheet's primary (chat now) button was tapped. */
    @JvmStatic
    public fun connectionSheetChatNow(display: ConnectionSheetDisplay) {
        MeldelorAnalyticsHub.track(SHEET_CONNECT_CHAT_NOW, display.analyticsParams())
    }

    /** The sheet's secondary (keep watching) button was tapped. */
    @JvmStatic
    public fun connectionSheetKeepWatching(display: ConnectionSheetDisplay) {
        MeldelorAnalyticsHub.track(SHEET_CONNECT_KEEP_WATCH, display.analyticsParams())
    }

    /**
     * The hub view carries only the entry source's wire value and the count passed in, with no
     * conversation scope params.
     */
    internal fun hubView(source: ChatSource, characterCount: Int) {
        MeldelorAnalyticsHub.track(
            name = HUB_VIEW,
            params = mapOf("source" to source.wire, "character_count" to characterCount),
        )
    }

    /** A screen was entered. See [MeldelorScreenTracker]. */
    internal fun screenEnter(screen: String) {
        // Screen enter and leave go to MeldelorScreenTracker instead of track, so no event constant
        // from this object is involved.
        MeldelorScreenTracker.enter(screen)
    }

    /** A screen was left. */
    internal fun screenLeave(screen: String) {
        MeldelorScreenTracker.leave(screen)
    }

    /**
     * Scope params are sent unchanged, with no extra keys, for both chat_view and chat_close.
     */
    internal fun chatView(scope: AnalyticsScope) {
        MeldelorAnalyticsHub.track(CHAT_VIEW, scope.params())
    }

    internal fun chatClose(scope: AnalyticsScope) {
        MeldelorAnalyticsHub.track(CHAT_CLOSE, scope.params())
    }

    internal fun paywallImpression(scope: AnalyticsScope, mode: ChatConversionMode, hasAction: Boolean) {
        // mode goes through wireName, the enum name lowercased with Locale.ROOT, so a constant
        // named ABC is sent as abc; has_action is passed through as given.
        MeldelorAnalyticsHub.track(PAYWALL_IMPRESSION, scope.params() + mapOf("mode" to mode.wireName(), "has_action" to hasAction))
    }

    internal fun paywallClick(scope: AnalyticsScope, mode: ChatConversionMode, hasAction: Boolean) {
        // The click carries the same keys as the impression, so the two can be compared per mode
        // and has_action.
        MeldelorAnalyticsHub.track(PAYWALL_CLICK, scope.params() + mapOf("mode" to mode.wireName(), "has_action" to hasAction))
    }

    internal fun messageResend(scope: AnalyticsScope, txnId: String) {
        // Only txn_id is added; the result of the resent message is reported through sendOutcome,
        // whose resend flag marks it.
        MeldelorAnalyticsHub.track(MESSAGE_RESEND, scope.params() + ("txn_id" to txnId))
    }

    /** Tracks the result of a send: sent, quota exhausted, read-only room or failed. */
    internal fun sendOutcome(scope: AnalyticsScope, outcome: SendOutcome, resend: Boolean) {
        // Every outcome event carries the resend flag, built once here and extended per branch.
        val base = scope.params() + ("resend" to resend)
        // The branch picks the event: Sent gives message_sent with its txn_id, QuotaExhausted
        // gives quota_exhausted with no extra key, and both ReadOnlyRoom and Failed give
        // message_failed, told apart by the error value.
        when (outcome) {
            is SendOutcome.Sent ->
                MeldelorAnalyticsHub.track(MESSAGE_SENT, base + ("txn_id" to outcome.txnId))
            is SendOutcome.QuotaExhausted ->
                MeldelorAnalyticsHub.track(QUOTA_EXHAUSTED, base)
            is SendOutcome.ReadOnlyRoom ->
                MeldelorAnalyticsHub.track(MESSAGE_FAILED, base + ("error" to (ImSystemReadOnlyException::class.simpleName ?: "")))
            is SendOutcome.Failed ->
                MeldelorAnalyticsHub.track(
                    MESSAGE_FAILED,
                    base + mapOf("txn_id" to outcome.txnId, "error" to (outcome.error::class.simpleName ?: "Throwable")),
                )
        }
    }

    internal fun quotaChange(scope: AnalyticsScope, quota: ChatQuota) {
        // role_id is the quota's own characterId; if scope.params() also holds role_id, this value
        // wins because plus keeps the right side.
        MeldelorAnalyticsHub.track(
            QUOTA_CHANGE,
            scope.params() + mapOf(
                "role_id" to quota.characterId,
                "remaining" to quota.remaining,
                "unlimited" to quota.unlimited,
                "exhausted" to quota.exhausted,
            ),
        )
    }

    /**
     * A chip set was rendered. Deduped by `room_id` + the chip ids, so repeated renders of the same
     * set count once. Params: the conversation scope + `chip_count`.
     */
    internal fun chipsShown(scope: AnalyticsScope, chipIds: List<String>) {
        // An empty chip list sends nothing and records no ledger entry.
        if (chipIds.isEmpty()) return
        // The key joins the room id and the chip ids in list order with a U+0001 separator, so
        // room r1 with chips a, b gives r1|a<U+0001>b, and b, a gives a different key that emits
        // again.
        val dedupKey = scope.roomId + "|" + chipIds.joinToString("\u0001")
        // add returns false when the key is already present, which ends the call; on a concurrent
        // key set the check and insert are one atomic step, so two threads cannot both emit the
        // same key.
        if (!chipsShownLedger.add(dedupKey)) return
        MeldelorAnalyticsHub.track(CHIPS_IMPRESSION, scope.params() + mapOf("chip_count" to chipIds.size))
    }

    /** A chip tap. Params: the conversation scope + `chip_id`. */
    internal fun chipClick(scope: AnalyticsScope, chipId: String) {
        MeldelorAnalyticsHub.track(CHIP_CLICK, scope.params() + mapOf("chip_id" to chipId))
    }

    /** A quick menu tap. Params: the conversation scope + `chip_id` (the menu item id). */
    internal fun quickMenuClick(scope: AnalyticsScope, itemId: String) {
        // Menu taps reuse the chip_id key, so chip and menu clicks share one parameter name for
        // the tapped id.
        MeldelorAnalyticsHub.track(QUICK_MENU_CLICK, scope.params() + mapOf("chip_id" to itemId))
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Discovery page
    // ─────────────────────────────────────────────────────────────────────────

    /** The discovery region was shown. Emits at most once per `poolSignature` per process.
     * Params: {pool_size}.
     */
    internal fun discoveryImpression(poolSignature: String, poolSize: Int) {
        // The ledger keys on poolSignature alone, so a new signature emits again while a different
        // poolSize under the same signature does not.
        if (!discoveryImpressionLedger.add(poolSignature)) return
        MeldelorAnalyticsHub.track(
            name = DISCOVERY_IMPRESSION,
            params = mapOf(PARAM_POOL_SIZE to poolSize),
        )
    }

    /** A chat button on a discovery card was tapped. Params: {role_id, index, pool_size}. */
    internal fun discoveryChatClick(roleId: String, index: Int, poolSize: Int) {
        // Only role_id, index and pool_size are sent; no scope params are added on the discovery
        // page.
        MeldelorAnalyticsHub.track(
            name = DISCOVERY_CHAT_CLICK,
            params = mapOf("role_id" to roleId, PARAM_INDEX to index, PARAM_POOL_SIZE to poolSize),
        )
    }

    /** A discovery card itself was tapped. Params: {role_id, index, pool_size}. */
    internal fun discoveryCardClick(roleId: String, index: Int, poolSize: Int) {
        MeldelorAnalyticsHub.track(
            name = DISCOVERY_CARD_CLICK,
            params = mapOf("role_id" to roleId, PARAM_INDEX to index, PARAM_POOL_SIZE to poolSize),
        )
    }

    /** A shuffle was fired. Not deduped. Params: {pool_size}. */
    internal fun discoveryShuffle(poolSize: Int) {
        // Sent on every call; unlike discoveryImpression, this event has no ledger.
        MeldelorAnalyticsHub.track(
            name = DISCOVERY_SHUFFLE,
            params = mapOf("pool_size" to poolSize),
        )
    }

    /** The "view more" footer was tapped. No params. */
    internal fun discoveryMoreClick() {
        // Sent with an explicit empty map, so the event carries no params at all.
        MeldelorAnalyticsHub.track(
            name = DISCOVERY_MORE_CLICK,
            params = emptyMap(),
        )
    }

    // ─────────────────────────────────────────────────────────────────────────
    // In-chat character card
    // ─────────────────────────────────────────────────────────────────────────

    /** A `character.list` card message was shown. Emits at most once per `messageId` per process,
     * so re-binds of the same card count once; other card types are ignored.
     * Params: the conversation scope + `card_type`.
     */
    internal fun characterCardShown(scope: AnalyticsScope, messageId: String, cardType: String) {
        // Checking the type before the ledger keeps other card types from adding ledger entries.
        if (cardType != WIRE_CARD_CHARACTER_LIST) return
        // Dedup is by messageId only, so a given card message emits once per process even if shown
        // under a different scope later.
        if (!characterCardShownLedger.add(messageId)) return
        MeldelorAnalyticsHub.track(
            name = CARD_IMPRESSION,
            params = scope.params() + (PARAM_CARD_TYPE to cardType),
        )
    }

    /** A card row's chat affordance was tapped. Params: `card_type`, `role_id`, `index`. */
    @JvmStatic
    public fun characterCardChatClick(cardType: String, roleId: String, index: Int) {
        // Unlike characterCardShown, the click has no type filter and no ledger, and it sends no
        // scope params.
        MeldelorAnalyticsHub.track(
            name = CARD_CLICK,
            params = mapOf(PARAM_CARD_TYPE to cardType, "role_id" to roleId, "index" to index),
        )
    }

    /**
     * A home feed character card's chat affordance was tapped. Params: `role_id`, `index`,
     * `source` (home character).
     */
    internal fun homeCharacterChatClick(roleId: String, index: Int) {
        // source is fixed to ChatSource.HOME_CHARACTER's wire value, so callers pass only the role
        // and its position.
        MeldelorAnalyticsHub.track(
            name = HOME_CHARACTER_CHAT_CLICK,
            params = mapOf("role_id" to roleId, "index" to index, "source" to ChatSource.HOME_CHARACTER.wire),
        )
    }

    /** Test-only: clears the discovery impression and card impression ledgers. */
    internal fun resetDiscoveryLedgersForTest() {
        // Clears both sets so a test can observe a first impression again; chipsShownLedger has
        // its own reset below.
        discoveryImpressionLedger.clear()
        characterCardShownLedger.clear()
    }

    /** Test-only: clears the chip impression ledger. */
    internal fun resetChipsShownLedgerForTest() {
        chipsShownLedger.clear()
    }

    private fun ChatConversionMode.wireName(): String = name.lowercase(Locale.ROOT)

    /**
     * Hotspot bubble and connection sheet maps are built the same way, and both set source to the
     * hotspot wire value.
     */
    private fun HotspotBubbleDisplay.analyticsParams(): Map<String, Any?> = mapOf(
        "role_id" to characterId,
        "drama_id" to dramaId,
        "episode_id" to episodeId,
        "source" to ChatSource.HOTSPOT.wire,
    )

    private fun ConnectionSheetDisplay.analyticsParams(): Map<String, Any?> = mapOf(
        "role_id" to characterId,
        "drama_id" to dramaId,
        "episode_id" to episodeId,
        "source" to ChatSource.HOTSPOT.wire,
    )

    /**
     * The role picker map has no role_id; rolePickerSelected adds it per row, and source comes
     * from the display instead of a constant.
     */
    private fun RolePickerDisplay.analyticsParams(): Map<String, Any?> = mapOf(
        "drama_id" to dramaId,
        "episode_id" to episodeId,
        "source" to source.wire,
    )
}
