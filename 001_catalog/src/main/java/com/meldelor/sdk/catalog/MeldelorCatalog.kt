/*
 * Wires the catalog module into the shared core registries and maps loosely typed payloads into
 * catalog types. After ensureReady checks module versions, install hooks renderEpisodeCard into a
 * CardRendererRegistry, which builds a DramaEpisodeCardModel from a card's payload map. display
 * then flattens any CardPresentation into a title and subtitle, using episodeLabel for episode
 * models. entryPoints reads the current app config, and parseDramaBlock maps `dramas` items into
 * DramaSummary values.
 */
package com.meldelor.sdk.catalog

import com.meldelor.sdk.core.MeldelorCore
import com.meldelor.sdk.core.card.CardEnvelope
import com.meldelor.sdk.core.card.CardPresentation
import com.meldelor.sdk.core.card.CardRendererRegistry
import com.meldelor.sdk.core.config.MeldelorAppConfigs
import com.meldelor.sdk.core.feed.BlockReader
import com.meldelor.sdk.core.feed.Presence
import com.meldelor.sdk.core.feed.SectionParser
import com.meldelor.sdk.core.feed.globalSectionParser

/**
 * Catalog module entry point: registers the renderer for `drama.episode`
 * cards with a [CardRendererRegistry] and the `drama_row` section type
 * with a [SectionParser], and parses `dramas` blocks via [BlockReader].
 *
 * Typical installation, once per process (e.g. `Application.onCreate`):
 *
 * ```
 * MeldelorCatalog.ensureReady()
 * MeldelorCatalog.install(
 *     registry = CardRendererRegistry.global,
 *     parser = globalSectionParser,
 * )
 * ```
 */
object MeldelorCatalog {
    /** Card type whose renderer install registers. */
    const val CARD_DRAMA_EPISODE: String = "drama.episode"

    /** Section type registered with the [SectionParser]. */
    const val SECTION_DRAMA_ROW: String = "drama_row"

    /** [BlockReader] key for the section's drama item list. */
    const val BLOCK_DRAMAS: String = "dramas"

    /** Entry-point names of the AI buttons on the player and episode
     *  detail surfaces, listed by [entryPoints] when enabled in the app
     *  config. */
    const val ENTRY_PLAYER_AI: String = "catalog.player.ai_entry"
    const val ENTRY_EPISODE_DETAIL_AI: String = "catalog.episode_detail.ai_entry"

    /** Checks that the SDK module versions are aligned. */
    @JvmStatic
    fun ensureReady() {
        MeldelorCore.ensureVersionsAligned()
    }

    /**
     * Registers on whichever registry and parser are passed, so callers can supply their own
     * instances instead of the globals.
     */
    @JvmStatic
    fun install(
        registry: CardRendererRegistry = CardRendererRegistry.global,
        parser: SectionParser = globalSectionParser,
    ) {
        registry.register(CARD_DRAMA_EPISODE) { card -> renderEpisodeCard(card) }
        parser.registerSectionType(SECTION_DRAMA_ROW)
    }

    /**
     * Every payload field is read with a safe cast, so a missing key or a wrong type never throws.
     * The string ids and cover fall back to empty, the title falls back to the card body, and the
     * rating takes any Number, so an Int 4 becomes 4.0.
     */
    private fun renderEpisodeCard(card: CardEnvelope): DramaEpisodeCardModel {
        val p = card.payload
        return DramaEpisodeCardModel(
            dramaId = p["dramaId"] as? String ?: "",
            episodeId = p["episodeId"] as? String ?: "",
            title = p["title"] as? String ?: card.body,
            coverUrl = p["coverUrl"] as? String ?: "",
            rating = (p["rating"] as? Number)?.toDouble(),
            ratingCountLabel = p["ratingCountLabel"] as? String,
            epIndex = payloadPositiveInt(p, "epIndex"),
            totalEpisodes = payloadPositiveInt(p, "totalEpisodes"),
        )
    }

    /** Reads a numeric payload value as an Int; `null` when missing,
     *  not a number, or not positive. */
    private fun payloadPositiveInt(p: Map<String, Any?>, key: String): Int? {
        // Fractions are truncated before the sign check, so 2.9 gives 2, while 0.5 gives 0 and
        // therefore null.
        val raw = (p[key] as? Number)?.toInt() ?: return null
        if (raw <= 0) return null
        return raw
    }

    /**
     * Entry-point names of this catalog's surfaces; the AI entries are
     * included only when the current app config marks them visible.
     */
    @JvmStatic
    fun entryPoints(): List<String> = buildList {
        add("catalog.feed")
        add("catalog.player")
        add("catalog.search")
        // The config is read on every call, so the list follows config changes; the three base
        // entries always come first, in this order.
        val config = MeldelorAppConfigs.current()
        if (config.isPlayerAiEntryVisible) add(ENTRY_PLAYER_AI)
        if (config.isEpisodeDetailAiEntryVisible) add(ENTRY_EPISODE_DETAIL_AI)
    }

    /**
     * The host-facing humanized view of one card's [CardPresentation],
     * with the same call shape for a rendered model, a body-text
     * fallback, or a host view.
     */
    @JvmStatic
    fun display(presentation: CardPresentation): CatalogCardDisplay = when (presentation) {
        is CardPresentation.Rendered -> {
            val model = presentation.model
            if (model is DramaEpisodeCardModel) {
                // The subtitle is the episode's position in the device's default locale. For
                // example, epIndex 3 of 10 gives "Episode 3" in English and 10 of 10 gives
                // "Finale"; with no index the subtitle is empty.
                CatalogCardDisplay(model.title, episodeLabel(model.epIndex, model.totalEpisodes))
            } else {
                // Any other rendered model falls back to its toString text, with the card type as
                // the subtitle.
                CatalogCardDisplay(model.toString(), presentation.cardType)
            }
        }
        is CardPresentation.BodyText -> CatalogCardDisplay(presentation.text, presentation.cardType)
        is CardPresentation.HostView ->
            CatalogCardDisplay(presentation.slot.card.body, presentation.slot.cardType)
    }

    /**
     * Parses a section block's `dramas` item list through [BlockReader];
     * an item without a `dramaId` fails.
     */
    @JvmStatic
    fun parseDramaBlock(payload: Map<String, Any?>): Presence<DramaSummary> =
        BlockReader.read(payload, BLOCK_DRAMAS) { raw: Map<String, Any?> ->
            DramaSummary(
                id = raw["dramaId"] as? String ?: error("drama item without dramaId"),
                title = raw["title"] as? String ?: "",
                coverUrl = raw["coverUrl"] as? String,
            )
        }
}
