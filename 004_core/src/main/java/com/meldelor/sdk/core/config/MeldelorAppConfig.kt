package com.meldelor.sdk.core.config

/**
 * App 运行时配置快照。
 *
 * 不可变 + 类型化访问器. [forbidden] 为 true 时 [bool] 对所有键返回
 * `false`, 即使云端把 `ai_enable` 下发为 `true`.
 *
 * 变更通过 [MeldelorAppConfigs] 广播给注册的监听器, 最近的值可通过
 * [MeldelorAppConfigs.current] 读取.
 *
 * 键常量参见 [MeldelorAppConfigKeys].
 */
class MeldelorAppConfig(
    val version: String,
    val updatedAt: Long,
    val values: Map<String, Any>,
    val forbidden: Boolean = false,
) {
    /** 布尔开关; 缺失或非布尔值时返回 [fallback]; [forbidden] 时恒为 `false`. */
    fun bool(
        key: String,
        fallback: Boolean,
    ): Boolean {
        // This check runs before the map lookup, so a fallback of true still becomes false. int()
        // has no such check, so numeric limits keep reading values while forbidden.
        if (forbidden) return false
        // Only a real Boolean counts. A string "true" or a number 1 falls back to fallback.
        return (values[key] as? Boolean) ?: fallback
    }

    /** 数值参数 (限额/频率); 缺失或非数值时返回 [fallback]. */
    fun int(
        key: String,
        fallback: Int,
    ): Int = (values[key] as? Number)?.toInt() ?: fallback

    /** AI/聊天功能总开关. 关闭时所有 AI 子开关都失效. */
    val isAiEnabled: Boolean get() = bool(MeldelorAppConfigKeys.AI_ENABLE, Defaults.AI_ENABLE)

    /**
     * AI 智能热区的本地生效开关. [isAiEnabled] 是全局聊天 SDK 总开关;
     * 它关闭时, 热区直接失效.
     */
    val isHotspotEnabled: Boolean
        get() = isAiEnabled && bool(
            MeldelorAppConfigKeys.AI_HOTSPOT_ENABLE,
            Defaults.AI_HOTSPOT_ENABLE,
        )

    /**
     * 单集内展示 AI 热区的最大数量.
     */
    val episodeHotspotMaxCount: Int
        get() = int(
            MeldelorAppConfigKeys.EPISODE_AI_HOTSPOT_MAX_COUNT,
            Defaults.EPISODE_AI_HOTSPOT_MAX_COUNT,
        )

    /** 每角色免费对话轮数. */
    val chatFreeQuotaPerCharacter: Int
        get() = int(MeldelorAppConfigKeys.CHAT_FREE_QUOTA_PER_CHARACTER, Defaults.CHAT_FREE_QUOTA_PER_CHARACTER)

    /** 单次 AI 激励广告发放的聊天额度. */
    val adRewardAmount: Int
        get() = int(MeldelorAppConfigKeys.AI_AD_REWARD_AMOUNT, Defaults.AI_AD_REWARD_AMOUNT)

    /** 每日 AI 激励广告额度上限. */
    val adRewardDailyCap: Int
        get() = int(MeldelorAppConfigKeys.AI_AD_REWARD_DAILY_CAP, Defaults.AI_AD_REWARD_DAILY_CAP)

    /** 是否显示"AI伙伴" tab. 默认开启(若无其他配置); AI 总开关关闭时隐藏. */
    val isChatTabVisible: Boolean
        get() = isAiEnabled && bool(
            MeldelorAppConfigKeys.AI_PARTNER_TAB_ENABLE,
            Defaults.AI_PARTNER_TAB_ENABLE,
        )

    /** 是否在播放器显示 AI 入口. 默认开启; AI 总开关关闭时隐藏. */
    val isPlayerAiEntryVisible: Boolean
        get() = isAiEnabled && bool(
            MeldelorAppConfigKeys.PLAYER_AI_ENTRY_ENABLE,
            Defaults.PLAYER_AI_ENTRY_ENABLE,
        )

    /** 是否显示剧情详情 AI 入口. 默认隐藏; AI 总开关关闭时隐藏. */
    val isEpisodeDetailAiEntryVisible: Boolean
        get() = isAiEnabled && bool(
            MeldelorAppConfigKeys.EPISODE_DETAIL_AI_ENTRY_VISIBLE,
            Defaults.EPISODE_DETAIL_AI_ENTRY_VISIBLE,
        )

    /** 是否显示"激励广告解锁 AI" 入口. 默认开启; AI 总开关关闭时隐藏. */
    val isAdRewardExchangeVisible: Boolean
        get() = isAiEnabled && bool(
            MeldelorAppConfigKeys.AI_AD_REWARD_ENABLE,
            Defaults.AI_AD_REWARD_ENABLE,
        )

    /** 是否启用"短剧币解锁 AI" 入口. 默认关闭; AI 总开关关闭时隐藏. */
    val isCoinExchangeVisible: Boolean
        get() = isAiEnabled && bool(
            MeldelorAppConfigKeys.COIN_EXCHANGE_ENABLE,
            Defaults.COIN_EXCHANGE_ENABLE,
        )

    /** 是否在 SDK 首页显示 AI 伙伴 tab. 默认关闭; AI 总开关关闭时隐藏. */
    val isHomeCharacterTabVisible: Boolean
        get() = isAiEnabled && bool(
            MeldelorAppConfigKeys.HOME_CHARACTER_TAB_ENABLE,
            Defaults.HOME_CHARACTER_TAB_ENABLE,
        )

    /** 内置配置默认值, 配置中缺少对应键时使用. */
    object Defaults {
        // 聊天功能总开关, 默认开.
        const val AI_ENABLE = true

        // AI伙伴 tab 默认开.
        const val AI_PARTNER_TAB_ENABLE = true

        // AI 智能热区默认开.
        const val AI_HOTSPOT_ENABLE = true

        // int() takes any Number and calls toInt(), so a value of 2.7 yields 2. A missing or
        // non-numeric value yields this default.
        const val EPISODE_AI_HOTSPOT_MAX_COUNT = 1

        // 播放器 AI 入口默认开.
        const val PLAYER_AI_ENTRY_ENABLE = true

        // 剧情详情 AI 入口默认关闭.
        const val EPISODE_DETAIL_AI_ENTRY_VISIBLE = false

        // 每角色免费对话轮数默认 5.
        const val CHAT_FREE_QUOTA_PER_CHARACTER = 5

        // 激励广告解锁 AI 默认开.
        const val AI_AD_REWARD_ENABLE = true

        // 单次广告额度与每日上限的兜底值.
        const val AI_AD_REWARD_AMOUNT = 5

        // With AI_AD_REWARD_AMOUNT at 5, a cap of 50 covers ten ads' worth of quota per day.
        const val AI_AD_REWARD_DAILY_CAP = 50

        // 短剧币解锁 AI 默认关.
        const val COIN_EXCHANGE_ENABLE = false

        // SDK 首页 AI 伙伴 tab 默认隐藏.
        const val HOME_CHARACTER_TAB_ENABLE = false
    }

    /**
     * BUILT_IN and FORBIDDEN differ only in forbidden, so they compare unequal. values is compared
     * by map content.
     */
    override fun equals(other: Any?): Boolean =
        other is MeldelorAppConfig &&
            version == other.version &&
            updatedAt == other.updatedAt &&
            forbidden == other.forbidden &&
            values == other.values

    /**
     * This hash uses exactly the fields equals compares. Add any new field to both, or hash-based
     * lookups break.
     */
    override fun hashCode(): Int {
        var r = version.hashCode()
        r = 31 * r + updatedAt.hashCode()
        r = 31 * r + forbidden.hashCode()
        r = 31 * r + values.hashCode()
        return r
    }

    /**
     * Only the key count is printed, so logs carry no config values.
     */
    override fun toString(): String = "MeldelorAppConfig(version=$version, updatedAt=$updatedAt, forbidden=$forbidden, keys=${values.size})"

    /**
     * Both presets use an empty map, so every int accessor returns its Defaults value for either
     * one.
     */
    companion object {
        /** [MeldelorAppConfigs.reset] 回落的内置值: 无任何键, 访问器使用 [Defaults]. */
        @JvmStatic
        val BUILT_IN: MeldelorAppConfig =
            MeldelorAppConfig(
                "",
                0L,
                emptyMap(),
                false,
            )

        /** 软禁停状态: [bool] 对每个键返回 `false`. */
        @JvmStatic
        val FORBIDDEN: MeldelorAppConfig =
            MeldelorAppConfig(
                "",
                0L,
                emptyMap(),
                true,
            )

        /** 供宿主/测试构造已知值合集的工厂; 不影响全局 [MeldelorAppConfigs]. */
        @JvmStatic
        @JvmOverloads
        fun of(
            values: Map<String, Any>,
            version: String = "",
            updatedAt: Long = 0L,
        ): MeldelorAppConfig = MeldelorAppConfig(version, updatedAt, values, forbidden = false)
    }
}
