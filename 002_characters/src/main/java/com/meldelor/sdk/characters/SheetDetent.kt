package com.meldelor.sdk.characters

/** The bottom sheet's resting detents (or its dismissed state). */
public enum class SheetDetent { EXPANDED, COLLAPSED, DISMISSED }
