/*
 * Keeps the picker's view mode in app-private SharedPreferences: save writes the mode's storage
 * string and load reads it back, returning card when nothing is stored.
 */
package com.meldelor.sdk.characters.chat

import android.content.Context
import android.content.SharedPreferences

/** 身份选择页展示模式记忆。 */
object RolePickerViewModeStore {
    const val PREFS_NAME = "meldelor_characters_ui_prefs"
    const val KEY_VIEW_MODE = "meldelor_role_picker_view_mode"

    @JvmStatic
    fun load(context: Context): RolePickerViewMode =
        RolePickerViewMode.fromStorage(prefs(context).getString(KEY_VIEW_MODE, null))

    @JvmStatic
    fun save(context: Context, mode: RolePickerViewMode) {
        // apply() commits asynchronously, so save returns before the value is written to disk.
        prefs(context).edit().putString(KEY_VIEW_MODE, mode.storageValue).apply()
    }

    /**
     * Uses the application context so every caller reads the same preferences file, whichever
     * Context it passes in.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
