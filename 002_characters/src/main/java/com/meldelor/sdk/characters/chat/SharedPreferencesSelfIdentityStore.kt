/*
 * Stores one trimmed user id per userKey in private preferences. Both load and save trim, and
 * blank values are neither written nor returned, so callers see either a non-empty id or null.
 */
package com.meldelor.sdk.characters.chat

import android.content.Context
import android.content.SharedPreferences

public class SharedPreferencesSelfIdentityStore(
    private val prefs: SharedPreferences,
) : SelfIdentityStore {

    override fun load(userKey: String): String? {
        return prefs.getString(prefKey(userKey), null)?.trim()?.ifEmpty { null }
    }

    override fun save(userKey: String, userId: String) {
        val clean = userId.trim()
        if (clean.isEmpty()) return
        // apply() updates memory at once and writes to disk in the background, so an immediate
        // load sees the new id.
        prefs.edit().putString(prefKey(userKey), clean).apply()
    }

    private fun prefKey(userKey: String): String = "self_user_id__$userKey"

    public companion object {
        public const val PREFS_NAME: String = "meldelor_self_identity"

        @JvmStatic
        public fun create(context: Context): SharedPreferencesSelfIdentityStore {
            val prefs = context.applicationContext
                .getSharedPreferences("meldelor_self_identity", Context.MODE_PRIVATE)
            return SharedPreferencesSelfIdentityStore(prefs)
        }
    }
}
