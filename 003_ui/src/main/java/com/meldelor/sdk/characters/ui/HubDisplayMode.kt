/*
 * Chooses between list rows and cards in the chat module, and ofViewType maps any view type other
 * than 1 back to LIST.
 */
package com.meldelor.sdk.characters.ui

/**
 * 列表页 chat 模块的展示形态：
 *  - [LIST]：列表
 *  - [CARD]：卡片
 */
enum class HubDisplayMode {
    LIST, CARD;

    /** RecyclerView viewType（列表=0、卡片流=1）。 */
    internal val viewType: Int get() = if (this == CARD) 1 else 0

    companion object {
        fun ofViewType(viewType: Int) = if (viewType == CARD.viewType) CARD else LIST
    }
}
