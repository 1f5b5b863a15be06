package com.meldelor.sdk.characters

/**
 * View state for the character detail screen: the character's portrait, bio,
 * tags, the series it appears in, and Like / Favorite toggles with their
 * pre-formatted labels.
 *
 * @property phase where the screen is in its load lifecycle.
 * @property name the display name.
 * @property avatarInitial the fallback-monogram letter.
 * @property portraitUrl the portrait URL.
 * @property roleBadge the role badge label.
 * @property roleBadgeVisible whether the role badge is shown.
 * @property fansLabel the pre-formatted fan-count caption.
 * @property fansVisible whether the fan count is shown.
 * @property headline the headline line.
 * @property headlineVisible whether [headline] is shown.
 * @property subheadline the short subheadline line.
 * @property subheadlineVisible whether [subheadline] is shown.
 * @property about the bio text.
 * @property aboutVisible whether [about] is shown.
 * @property tags the tag labels.
 * @property tagsVisible whether [tags] are shown.
 * @property series the series rows the character appears in.
 * @property seriesVisible whether [series] are shown.
 * @property liked whether the viewer liked the character.
 * @property likeLabel the pre-formatted Like button label.
 * @property favorited whether the viewer favorited the character.
 * @property favoriteLabel the pre-formatted Favorite button label.
 * @property reactionsVisible whether the reaction row is shown.
 */
data class CharacterDetailState(
    val phase: CharacterDetailPhase,
    val name: String,
    val avatarInitial: String,
    val portraitUrl: String,
    val roleBadge: String,
    val roleBadgeVisible: Boolean,
    val fansLabel: String,
    val fansVisible: Boolean,
    val headline: String,
    val headlineVisible: Boolean,
    val subheadline: String,
    val subheadlineVisible: Boolean,
    val about: String,
    val aboutVisible: Boolean,
    val tags: List<String>,
    val tagsVisible: Boolean,
    val series: List<CharacterDetailSeriesRow>,
    val seriesVisible: Boolean,
    val liked: Boolean,
    val likeLabel: String,
    val favorited: Boolean,
    val favoriteLabel: String,
    val reactionsVisible: Boolean,
)
