package com.meldelor.sdk.core.feed

/**
 * Presence triple for page blocks (`Absent` / `Empty` / `Present`), so a block
 * the API omitted is distinguishable from an explicit empty list and from a
 * populated list.
 *
 * - [Absent]  : block key missing / `null` / wrong-shaped container.
 * - [Empty]   : block key present AND explicitly empty (valid empty state).
 * - [Present] : block key present with one or more items.
 */
sealed class Presence<out T> {
    /** Block was never shipped by the API (absent key / null / wrong shape). */
    object Absent : Presence<Nothing>()

    /** Block present but explicitly empty (valid empty state). */
    object Empty : Presence<Nothing>()

    /** Block present with items. */
    data class Present<T>(val items: List<T>) : Presence<T>()

    /**
     * Only the Absent object gives true; a present-but-empty block does not.
     */
    val isAbsent: Boolean get() = this is Absent
    /**
     * This checks the state, not an item count. Absent is false here, and Present is never empty
     * because the reader returns Empty when mapping leaves nothing.
     */
    val isEmpty: Boolean get() = this is Empty

    /** Items when [Present], otherwise an empty list. */
    fun itemsOrEmpty(): List<T> = (this as? Present)?.items ?: emptyList()

    /** Folds the tri-state, handy for render decisions. */
    fun <R> fold(
        onAbsent: () -> R,
        onEmpty: () -> R,
        onPresent: (List<T>) -> R,
    ): R = when (this) {
        is Absent -> onAbsent()
        is Empty -> onEmpty()
        is Present -> onPresent(items)
    }
}
