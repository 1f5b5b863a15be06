/*
 * Two display modes for the role picker, each with a string form used for storage.
 */
package com.meldelor.sdk.characters.chat

/**
 * 身份选择页展示模式：卡片视图 vs 列表视图。
 */
enum class RolePickerViewMode {
    CARD,
    LIST;

    fun toggled(): RolePickerViewMode = if (this == CARD) LIST else CARD

    val storageValue: String
        get() = when (this) {
            CARD -> "card"
            LIST -> "list"
        }

    companion object {
        /**
         * Any value other than the LIST string, including null or an unknown value, falls back to
         * CARD.
         */
        @JvmStatic
        fun fromStorage(raw: String?): RolePickerViewMode =
            if (raw == LIST.storageValue) LIST else CARD
    }
}
