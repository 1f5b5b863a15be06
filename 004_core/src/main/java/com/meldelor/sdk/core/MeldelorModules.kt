package com.meldelor.sdk.core

/**
 * meldeLor 各模块 ID 与 Maven 坐标。
 */
object MeldelorModules {
    /**
     * Must match the "meldelor-core" key that MeldelorCore registers and checks against.
     */
    const val CORE = "meldelor-core"
    const val CATALOG = "meldelor-catalog"
    const val CATALOG_UI = "meldelor-catalog-ui"
    const val CHARACTERS = "meldelor-characters"
    const val CHARACTERS_UI = "meldelor-characters-ui"
    const val BOM_COORDINATE = "ai.huntshorts:meldelor-bom"
    const val GROUP = "ai.huntshorts"
}
