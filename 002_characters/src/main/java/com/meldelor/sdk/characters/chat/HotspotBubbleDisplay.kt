/*
 * Builds the text and timing a host needs to draw a hotspot bubble, from a character id, an
 * optional character summary and the hook text. Both public `of` overloads end in `foldOrNull`. It
 * resolves the display name, derives the avatar initial and clamps the auto-dismiss time. When the
 * hook text or the resolved name is blank, it returns null instead and reports why through a
 * callback. The public overloads send that report to the Android log, while `foldOrNull` takes the
 * callback as a parameter so callers can route it.
 */
package com.meldelor.sdk.characters.chat

import android.util.Log
import com.meldelor.sdk.characters.CharacterSummary

/**
 * 爆点气泡的展示内容：由 SDK 拼好，宿主直接用这些字段渲染自家的悬浮气泡。
 *
 * @property characterId   触发本次爆点的角色 id。
 * @property name          角色名；角色名缺失或空白时回落为首字母大写的 [characterId]。
 * @property avatarUrl     头像 URL，可能为 null。
 * @property avatarInitial 由 [name] 得出的头像首字母。
 * @property hookText      气泡正文。
 * @property autoDismissMs 自动消失时长（毫秒）；经 [of] 构建时钳在 [MIN_AUTO_DISMISS_MS]..[MAX_AUTO_DISMISS_MS]。
 * @property dramaId       所属剧 id。
 * @property episodeId     爆点所在集 id。
 */
public data class HotspotBubbleDisplay(
    val characterId: String,
    val name: String,
    val avatarUrl: String?,
    val avatarInitial: String,
    val hookText: String,
    val autoDismissMs: Long,
    val dramaId: String? = null,
    val episodeId: String? = null,
) {
    /**
     * The limits are public constants, so host code can read the same bounds that `foldOrNull`
     * enforces.
     */
    public companion object {
        /** 默认自动消失时长（毫秒）。 */
        public const val DEFAULT_AUTO_DISMISS_MS: Long = 8_000L

        /** 自动消失时长下限（毫秒）。 */
        public const val MIN_AUTO_DISMISS_MS: Long = 2000L

        /** 自动消失时长上限（毫秒）。 */
        public const val MAX_AUTO_DISMISS_MS: Long = 60_000L

        /**
         * 按角色 id 与可选的角色信息构建气泡内容。
         * `hookText` 或名字为空白时记录警告并返回 null，调用方跳过展示。
         */
        @JvmOverloads
        @JvmStatic
        public fun of(
            characterId: String,
            character: CharacterSummary?,
            hookText: String,
            dramaId: String? = null,
            episodeId: String? = null,
            autoDismissMs: Long = DEFAULT_AUTO_DISMISS_MS,
        ): HotspotBubbleDisplay? =
            foldOrNull(characterId, character, hookText, dramaId, episodeId, autoDismissMs) {
                // Blank input never throws here: the reason goes to the log under tag "MeldelorSdk"
                // and the caller receives null.
                Log.w("MeldelorSdk", it)
            }

        /**
         * 以 [character] 的 id 作为角色 id 构建气泡内容，规则同上。
         */
        @JvmOverloads
        @JvmStatic
        public fun of(
            character: CharacterSummary,
            hookText: String,
            dramaId: String? = null,
            episodeId: String? = null,
            autoDismissMs: Long = DEFAULT_AUTO_DISMISS_MS,
        ): HotspotBubbleDisplay? =
            of(
                characterId = character.id,
                character = character,
                hookText = hookText,
                dramaId = dramaId,
                episodeId = episodeId,
                autoDismissMs = autoDismissMs,
            )

        /**
         * `hookText` / `name` 折叠点：任一为空白时通过 [warn] 报告原因并返回 null。
         */
        internal fun foldOrNull(
            characterId: String,
            character: CharacterSummary?,
            hookText: String,
            dramaId: String? = null,
            episodeId: String? = null,
            autoDismissMs: Long = DEFAULT_AUTO_DISMISS_MS,
            warn: (String) -> Unit,
        ): HotspotBubbleDisplay? {
            // A missing or blank summary name falls back to the id with its first character
            // uppercased. For example, a null character with id "luna" gives the name "Luna".
            val name = character?.name?.takeIf { it.isNotBlank() }
                ?: characterId.replaceFirstChar { it.uppercase() }
            // The first blank field found sets `bad`, and `hookText` is checked before `name`.
            // When `bad` is null the elvis returns the built display, so the code after it runs
            // only on rejection. The auto-dismiss value is clamped on the way out: 500 becomes
            // 2000 and 120000 becomes 60000.
            val bad = when {
                hookText.isBlank() -> "hookText"
                // Because of the fallback above, the name can only be blank here when
                // `characterId` itself is empty or whitespace.
                name.isBlank() -> "name（characterId 也是空白）"
                else -> null
            } ?: return HotspotBubbleDisplay(
                characterId = characterId,
                name = name,
                avatarUrl = character?.avatarUrl,
                avatarInitial = avatarInitialOf(name),
                hookText = hookText,
                autoDismissMs = autoDismissMs.coerceIn(
                    minimumValue = MIN_AUTO_DISMISS_MS,
                    maximumValue = MAX_AUTO_DISMISS_MS,
                ),
                dramaId = dramaId,
                episodeId = episodeId,
            )
            // The warning names the rejected field and includes `characterId`, so the drop can be
            // traced in the log.
            warn(
                "爆点气泡丢弃：$bad 是空白（characterId=`$characterId`）。服务端 hookDefault / characterKey 都是 required 且空白直接 40001，空值只可能来自取数或解析（`asString.orEmpty()` 之类取错 key 会静默给出空串）。SDK 不补空串 —— 那会在屏幕上留下一个吊着的分隔标点。",
            )
            // Null signals the caller to skip showing the bubble.
            return null
        }
    }
}
