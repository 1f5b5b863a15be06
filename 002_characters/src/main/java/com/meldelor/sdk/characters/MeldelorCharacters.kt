/*
 * Bootstraps the characters addon and links it to the core. install adds a moment-card renderer
 * and a section type to the core registries. entryPoints decides which entry points to show from
 * the app config and FeatureAvailability. parseSearchBlock writes to that same availability state,
 * so a missing characters block hides the search entry on later calls. display turns any
 * presentation from the registry into a CharacterCardDisplay. A shared volatile opener links
 * registerDramaEpisodeOpener to openDramaFromList, which sends episode cards to the host.
 */
package com.meldelor.sdk.characters

import com.meldelor.sdk.core.MeldelorCore
import com.meldelor.sdk.core.card.CardEnvelope
import com.meldelor.sdk.core.card.CardPresentation
import com.meldelor.sdk.core.card.CardRendererRegistry
import com.meldelor.sdk.core.config.MeldelorAppConfigs
import com.meldelor.sdk.core.feed.BlockReader
import com.meldelor.sdk.core.feed.Presence
import com.meldelor.sdk.core.feed.SectionParser
import com.meldelor.sdk.core.feed.globalSectionParser
import com.meldelor.sdk.core.net.FeatureAvailability
import com.meldelor.sdk.core.net.RetryDecision
import com.meldelor.sdk.core.net.RetryPolicy
import com.meldelor.sdk.core.net.MeldelorApiError

/**
 * Meldelor Characters addon module bootstrap. The module contributes its
 * presentations to the core's registries via `install()`.
 */
object MeldelorCharacters {
    /** Schema `card_type` values this addon renders. */
    const val CARD_CHARACTER_MOMENT: String = "character.moment"

    /** Schema `section.type` value this addon parses. */
    const val SECTION_CHARACTER_ROW: String = "character_row"

    /** Schema `blocks[]` key this addon resolves from a feed block list. */
    const val BLOCK_CHARACTERS: String = "characters"

    /** Wire card type this module renders as a native episode card. */
    private const val WIRE_CARD_DRAMA_EPISODE = "drama.episode"

    /**
     * Volatile so that an opener registered on one thread is seen by openDramaFromList on another;
     * null means opens are dropped.
     */
    @Volatile
    private var dramaEpisodeOpener: DramaEpisodeOpener? = null

    /** Start-of-entry alignment assertion. */
    @JvmStatic
    fun ensureReady() {
        MeldelorCore.ensureVersionsAligned()
    }

    /**
     * Module install registering this addon's presentations into the core's
     * registries: it renders its `card_type`s and parses its `section.type`.
     * The default arguments target the globals.
     */
    @JvmStatic
    fun install(
        registry: CardRendererRegistry = CardRendererRegistry.global,
        parser: SectionParser = globalSectionParser,
    ) {
        // Runs on every render of a moment card: a non-string character_id becomes an empty
        // string, and missing or non-string text falls back to the envelope body, e.g. payload
        // {character_id: "c1"} with body "Hi" yields MomentCardModel("c1", "Hi").
        registry.register(CARD_CHARACTER_MOMENT) { card ->
            MomentCardModel(
                card.payload["character_id"] as? String ?: "",
                card.payload["text"] as? String ?: card.body,
            )
        }
        parser.registerSectionType(SECTION_CHARACTER_ROW)
    }

    /** The characters entry points exposed under the current app config,
     *  honoring availability. */
    @JvmStatic
    fun entryPoints(): List<String> {
        val result = mutableListOf<String>()
        val config = MeldelorAppConfigs.current()
        // Inbox and moments both need the "characters" feature; inbox also needs the chat tab
        // visible, moments needs AI enabled.
        if (FeatureAvailability.isAvailable(FeatureAvailability.Features.CHARACTERS)) {
            if (config.isChatTabVisible) result.add("characters.inbox")
            if (config.isAiEnabled) result.add("characters.moments")
        }
        // Search is gated by its own feature key, so marking "search.characters" unavailable
        // removes only this entry; with everything enabled the order is inbox, moments, search.
        if (FeatureAvailability.isAvailable(FeatureAvailability.Features.SEARCH_CHARACTERS) && config.isAiEnabled) {
            result.add("characters.search")
        }
        return result
    }

    /**
     * Builds a [CharacterCardDisplay] from a [CardPresentation] resolved
     * from the core registry. [CardPresentation.Rendered] decodes to a model
     * shaped for the host to draw; [CardPresentation.BodyText] carries a
     * fallback body string; [CardPresentation.HostView] carries the slot
     * back unchanged so the host supplies and places the view.
     */
    @JvmStatic
    fun display(presentation: CardPresentation): CharacterCardDisplay {
        return when (presentation) {
            is CardPresentation.Rendered -> {
                val model = presentation.model
                if (model is MomentCardModel) {
                    CharacterCardDisplay(model.text, model.characterId)
                } else {
                    // A model from another renderer is shown through toString, with the card type
                    // in the slot that a moment card fills with its character id.
                    CharacterCardDisplay(model.toString(), presentation.cardType)
                }
            }
            is CardPresentation.BodyText -> {
                CharacterCardDisplay(presentation.text, presentation.cardType)
            }
            is CardPresentation.HostView -> {
                val slot = presentation.slot
                // Only the host-view case passes the slot on, so the host can place its own view.
                CharacterCardDisplay(slot.card.body, slot.cardType, slot)
            }
        }
    }

    /**
     * Convenience for the host inbox path: renders [card] with [registry] and returns
     * the resulting [CardPresentation].
     */
    @JvmStatic
    fun renderChatCard(
        card: CardEnvelope,
        registry: CardRendererRegistry = CardRendererRegistry.global,
    ): CardPresentation = registry.render(card)

    /** True when [cardType] addresses the episode card. */
    @JvmStatic
    fun isDramaEpisodeCard(cardType: String): Boolean = cardType == WIRE_CARD_DRAMA_EPISODE

    /** Register the host opener that navigates to an episode. */
    @JvmStatic
    fun registerDramaEpisodeOpener(opener: DramaEpisodeOpener?) {
        // Passing null unregisters the opener; the latest call replaces any earlier opener.
        dramaEpisodeOpener = opener
    }

    /** True when a host opener has been registered. */
    @JvmStatic
    fun hasDramaEpisodeOpener(): Boolean = dramaEpisodeOpener != null

    @JvmStatic
    internal fun currentDramaEpisodeOpener(): DramaEpisodeOpener? = dramaEpisodeOpener

    @JvmStatic
    internal fun dramaEpisodeEnvelope(
        dramaId: String,
        episodeId: String,
        title: String,
        coverUrl: String,
    ): CardEnvelope = CardEnvelope(
        WIRE_CARD_DRAMA_EPISODE,
        title,
        mapOf(
            "dramaId" to dramaId,
            "episodeId" to episodeId,
            "title" to title,
            "coverUrl" to coverUrl,
        ),
    )

    /** Opens an episode card for a given [dramaId] through the registered opener, if any. */
    @JvmStatic
    fun openDramaFromList(dramaId: String, title: String, coverUrl: String) {
        // Without a registered opener the call returns and nothing opens.
        val opener = dramaEpisodeOpener ?: return
        // Sends an empty episodeId; the title serves as both the envelope body and a payload
        // entry.
        opener.onOpen(dramaEpisodeEnvelope(dramaId, "", title, coverUrl))
    }

    /**
     * Characters search block: resolve the blocks["characters"] module via
     * [BlockReader] into a [Presence]. An absent block marks the
     * "search.characters" feature unavailable so the [entryPoints] call
     * stops exposing the characters search entry.
     */
    @JvmStatic
    fun parseSearchBlock(payload: Map<String, Any?>): Presence<CharacterSummary> {
        // Each raw block element is cast to a map and parsed by parseCharacterSummary.
        val presence = BlockReader.read(payload, BLOCK_CHARACTERS) { raw ->
            parseCharacterSummary(raw)
        }
        // Only an absent block changes availability, and nothing in this object marks the feature
        // available again.
        if (presence.isAbsent) {
            FeatureAvailability.markUnavailable(FeatureAvailability.Features.SEARCH_CHARACTERS)
        }
        return presence
    }

    /**
     * Records the failure against [feature] and asks [policy] whether the
     * caller should retry.
     */
    @JvmStatic
    fun onRequestFailed(
        feature: String,
        error: MeldelorApiError,
        attempt: Int,
        policy: RetryPolicy = RetryPolicy(),
    ): RetryDecision {
        // Recording comes before the decision, so the failure is counted even when the policy
        // declines a retry.
        FeatureAvailability.record(feature, error)
        // When no policy is passed, a new default RetryPolicy is built for each call.
        return policy.decide(error, attempt)
    }

    /**
     * Prefers "id" over "character_id"; if "id" is not a string, "character_id" must be a string
     * or the cast throws. A missing name becomes an empty string and avatar_url may stay null.
     */
    private fun parseCharacterSummary(raw: Map<String, Any?>): CharacterSummary =
        CharacterSummary(
            raw["id"] as? String ?: raw["character_id"] as String,
            raw["name"] as? String ?: "",
            raw["avatar_url"] as? String,
        )
}
