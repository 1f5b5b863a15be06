/*
 * Provides text for the character detail screen. A fixed log tag and a process-wide AtomicBoolean
 * let the warning about a missing episode opener be issued once, and tests can reset it. The
 * warning message embeds the character and drama ids together with registration instructions.
 * compactCountOf shortens like and favorite counts.
 */
package com.meldelor.sdk.characters

import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

/** 固定日志 tag：宿主 grep `MeldelorSdk` 即可。 */
internal const val DETAIL_LOG_TAG: String = "MeldelorSdk"

/** 是否已经警告过宿主缺少 opener。 */
internal val missingOpenerWarned = AtomicBoolean(false)

/** 测试钩子：重置「已警告」开关。 */
internal fun resetMissingOpenerSignalForTest() = missingOpenerWarned.set(false)

/** 宿主补注册 [DramaEpisodeOpener] 的说明文本。 */
internal fun missingOpenerHowTo(): String =
    "SDK 自己不跳播放页（characters-only 的宿主根本没有我们的播放器），打开哪一集只能由宿主决定。补法（Application.onCreate 里一次即可）：\n" +
        "    MeldelorCharacters.registerDramaEpisodeOpener { card ->\n" +
        "        val vid = card.payload[\"dramaId\"] as? String ?: return@registerDramaEpisodeOpener\n" +
        "        goToVideoPlayActivity(vid)   // 与首页剧卡同一个函数\n" +
        "    }\n" +
        "  信封字段表：android-sdk/docs/host-integration.md §6.2"

/** 参演剧集点击因没有 opener 被丢弃时的提示文案（附补法）。 */
internal fun missingOpenerMessage(characterId: String, tappedDramaId: String): String =
    "参演剧集点击被丢弃：宿主没有注册 DramaEpisodeOpener（characterId=`$characterId`，" +
        "dramaId=`$tappedDramaId`）。${missingOpenerHowTo()}" +
        "\n  ⚠️ 走到这里说明是**自绘详情页**在转发点击：SDK 自带页在没注册时连点击态都不给" +
        "（CharacterDetailSeriesRow.tappable = false），压根不会调过来。"

/**
 * 数字缩写：
 * 1234 → "1.2k" · 278000 → "278k" · 500 → "500" · 1_200_000 → "1.2M"。
 */
internal fun compactCountOf(n: Int): String = when {
    n < 1_000 -> "$n"
    // From 999_500 on, rounding to whole thousands would give "1000k", so the "1M" form takes over.
    n < 999_500 -> {
        // For example, 99_950 gives k = 99.95, which is below 100, so "%.1f" rounds it to "100.0"
        // and the result is "100k".
        val k = n / 1_000.0
        // <100k 保留一位小数（1.2k），≥100k 取整（278k）。
        if (k < 100) "${trimTrailingZero(k)}k" else "${Math.round(k)}k"
    }
    else -> "${trimTrailingZero(n / 1_000_000.0)}M"
}

/** %.1f 后去尾零：1.0 → "1"、1.2 → "1.2"。 */
private fun trimTrailingZero(value: Double): String {
    // Locale.US keeps "." as the decimal separator whatever the device locale.
    val one = String.format(Locale.US, "%.1f", value)
    // For example, 2.0 formats as "2.0" and becomes "2", while 2.5 stays "2.5".
    return if (one.endsWith(".0")) one.dropLast(2) else one
}
