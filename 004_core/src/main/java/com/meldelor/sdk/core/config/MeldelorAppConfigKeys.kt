/*
 * Names entries of the values map read by MeldelorAppConfig; a missing or wrongly typed value
 * falls back to the matching Defaults entry, and every boolean key except AI_ENABLE counts only
 * while AI_ENABLE resolves to true.
 */
package com.meldelor.sdk.core.config

/** 各开关位 / 参数的配置键, 供开发者在自定义值 map 中引用. */
object MeldelorAppConfigKeys {
    // 布尔开关位.
    const val AI_ENABLE = "ai_enable"
    const val AI_PARTNER_TAB_ENABLE = "ai_partner_tab_enable"
    const val AI_HOTSPOT_ENABLE = "ai_hotspot_enable"
    const val PLAYER_AI_ENTRY_ENABLE = "player_ai_entry_enable"
    const val EPISODE_DETAIL_AI_ENTRY_VISIBLE = "episode_detail_ai_entry_visible"
    const val AI_AD_REWARD_ENABLE = "ai_ad_reward_enable"
    const val COIN_EXCHANGE_ENABLE = "coin_exchange_enable"
    const val HOME_CHARACTER_TAB_ENABLE = "home_character_tab_enable"

    // 数值型参数 (限额/频率).
    const val EPISODE_AI_HOTSPOT_MAX_COUNT = "episode_ai_hotspot_max_count"
    /**
     * Numeric values go through toInt, so 5.9 reads as 5, and the forbidden flag does not force
     * them to zero.
     */
    const val CHAT_FREE_QUOTA_PER_CHARACTER = "chat_free_quota_per_character"
    const val AI_AD_REWARD_AMOUNT = "ai_ad_reward_amount"
    const val AI_AD_REWARD_DAILY_CAP = "ai_ad_reward_daily_cap"
}
