package com.meldelor.sdk.characters.ui

/** Outcome of releasing the card after a drag. */
enum class SwipeDeckSettle { COMMIT_RIGHT, COMMIT_LEFT, REBOUND }
