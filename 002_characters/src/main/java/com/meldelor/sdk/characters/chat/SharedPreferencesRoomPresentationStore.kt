/*
 * Keeps per-user room presentations, keyed by string id, as one encoded map in private
 * preferences. Writes merge into what is already stored, so rows are only ever added or replaced;
 * removing them needs clear.
 */
package com.meldelor.sdk.characters.chat

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONException

/**
 * SharedPreferences-backed [RoomPresentationStore]: one JSON blob per userKey
 * under a single prefs file, commit() so a crash after upsert still has the data.
 *
 * This store never clears records on its own; the caller MUST call [clear] for
 * `userKey` on logout/account-switch, otherwise a later login under the same
 * `userKey` sees the previous session's records.
 */
public class SharedPreferencesRoomPresentationStore(
    private val prefs: SharedPreferences,
) : RoomPresentationStore {

    override fun load(userKey: String): Map<String, RoomPresentation> {
        val raw = prefs.getString(prefKey(userKey), null) ?: return emptyMap()
        return try {
            RoomPresentationCodec.decode(raw)
        } catch (_: JSONException) {
            prefs.edit().remove(prefKey(userKey)).commit()
            emptyMap()
        }
    }

    override fun upsert(userKey: String, rows: Map<String, RoomPresentation>) {
        // An empty batch returns before any read or write, so it never rewrites the stored entry.
        if (rows.isEmpty()) return
        // Merging reads through load, so a corrupt entry is wiped and the batch starts from an
        // empty map. putAll lets new rows replace old ones with the same key: stored {r1, r2} plus
        // {r2} keeps r1 and overwrites r2.
        val merged = HashMap(load(userKey))
        merged.putAll(rows)
        // No implicit clear here: the caller owns the userKey lifecycle and
        // calls clear() on logout/account-switch.
        val ok = prefs.edit().putString(prefKey(userKey), RoomPresentationCodec.encode(merged)).commit()
        // A failed commit throws IllegalStateException, so the caller learns that the batch was
        // not persisted.
        if (!ok) error("room presentations commit failed for $userKey")
    }

    override fun clear(userKey: String) {
        prefs.edit().remove(prefKey(userKey)).commit()
    }

    private fun prefKey(userKey: String): String = "room_presentations__$userKey"

    public companion object {
        public const val PREFS_NAME: String = "meldelor_room_presentations"

        public fun create(context: Context): SharedPreferencesRoomPresentationStore {
            val prefs = context.applicationContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            return SharedPreferencesRoomPresentationStore(prefs)
        }
    }
}
