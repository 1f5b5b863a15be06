/*
 * Persists each user's pending chat quota grants as one encoded string in private preferences,
 * keyed by a per-user prefix. Reading decodes the string through the codec and saving encodes it,
 * so both sides depend on that codec's format. An empty list is stored as no entry at all, which
 * reads back as empty.
 */
package com.meldelor.sdk.characters.chat

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONException

/**
 * SharedPreferences-backed [PendingGrantStore]: one JSON blob per `userKey`
 * under a single prefs file.
 *
 * [load] wraps [PendingGrantCodec.decode] in a try/catch — on any
 * [JSONException] it wipes the key via `prefs.edit().remove(key).commit()`
 * and returns `emptyList()` instead of throwing.
 *
 * [save] `commit()`s synchronously so the record is on disk once it returns.
 */
public class SharedPreferencesPendingGrantStore(
    private val prefs: SharedPreferences,
) : PendingGrantStore {

    override fun load(userKey: String): List<PendingChatQuotaGrant> {
        // A missing entry, including one removed by an empty save, comes back as an empty list
        // without touching the codec.
        val raw = prefs.getString(prefKey(userKey), null) ?: return emptyList()
        return try {
            PendingGrantCodec.decode(raw)
        } catch (_: JSONException) {
            // Schema drift or corrupt payload — wipe and start fresh.
            prefs.edit().remove(prefKey(userKey)).commit()
            emptyList()
        }
    }

    override fun save(userKey: String, grants: List<PendingChatQuotaGrant>) {
        val editor = prefs.edit()
        if (grants.isEmpty()) {
            // Removing the key rather than writing an encoded empty list leaves no per-user entry
            // behind.
            editor.remove(prefKey(userKey))
        } else {
            editor.putString(prefKey(userKey), PendingGrantCodec.encode(grants))
        }
        // commit() not apply() — see class KDoc.
        editor.commit()
    }

    /**
     * The prefix keeps grant entries apart from other keys; a userKey of "a" maps to
     * pending_grants__a.
     */
    private fun prefKey(userKey: String): String = "pending_grants__$userKey"

    public companion object {
        public const val PREFS_NAME: String = "meldelor_pending_grants"

        @JvmStatic
        public fun create(context: Context): SharedPreferencesPendingGrantStore {
            val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            return SharedPreferencesPendingGrantStore(prefs)
        }
    }
}
