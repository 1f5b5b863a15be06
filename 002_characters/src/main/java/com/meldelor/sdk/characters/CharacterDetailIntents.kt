/*
 * UI actions for a character detail screen, where openSeries defaults to a no-op.
 */
package com.meldelor.sdk.characters

interface CharacterDetailIntents {
    fun toggleLike()

    fun toggleFavorite()

    fun retry()

    fun openSeries(key: String) = Unit
}
