package com.meldelor.sdk.characters.chat

import com.meldelor.sdk.characters.CharacterSummary

/**
 * 统一触点命中:[touchpointActionOf] 的输入。
 */
data class TouchpointHit(
    /** 触点 id。 */
    val touchpointId: String,
    /** 触发该触点的角色。 */
    val characterId: String,
    /** hook 文案。 */
    val hookText: String,
    /**
     * 渲染形态(wire 扁平字符串):`null`/空/`"sheet"`=抽屉;`"inbox_only"`=只落对话列表;
     * `"avatar_badge"`=头像角标(见 [TouchpointAction.AvatarBadge])。
     * 未知值 → 日志 + 按 `"sheet"` 兜底。
     */
    val displayMode: String? = null,
    /** 角色快照(name + avatar),可空。 */
    val character: CharacterSummary? = null,
    /** 该触点所属剧,可空。 */
    val dramaId: String? = null,
    /** 该触点所属集,可空。 */
    val episodeId: String? = null,
    /** 媒体播放进度毫秒,可空。 */
    val progressMs: Long? = null,
    /** 自动关闭时长(毫秒)。 */
    val autoDismissMs: Long = 8000,
)
