package com.meldelor.sdk.characters

/** 参演剧集行的展示状态。 */
data class CharacterDetailSeriesRow(
    val key: String,
    val title: String,
    val coverUrl: String,
    val tagline: String,
    val taglineVisible: Boolean,
    val likesLabel: String,
    val likesVisible: Boolean,
    /** 点击是否有消费方；SDK 自带页在没注册 opener 时为 false。 */
    val tappable: Boolean,
)
