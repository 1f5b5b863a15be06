/*
 * Turns a map of room presentations into one JSON string and back, for persisting the per-user
 * cache. encode writes every chip and menu item as given, while decode reads each room leniently
 * through two private row decoders that drop invalid entries instead of failing.
 */
package com.meldelor.sdk.characters.chat

import com.meldelor.sdk.core.sync.QuickMenuItem
import com.meldelor.sdk.core.sync.SuggestedChip
import org.json.JSONArray
import org.json.JSONObject

/**
 * Pure JSON codec for the room-presentation cache:
 * `{ [roomId]: { "suggestedChips": [...], "suggestedChipsTitle": str,
 *    "quickMenu": [...] } }`. Room entries that are not objects are skipped;
 * children of `suggestedChips`/`quickMenu` missing a required field are
 * skipped too. A malformed top-level blob (not an object) propagates a
 * [org.json.JSONException].
 */
internal object RoomPresentationCodec {

    fun encode(rows: Map<String, RoomPresentation>): String {
        val root = JSONObject()
        // encode does not validate, so a chip written with a blank id is silently dropped on the
        // next decode; a round trip can shrink lists.
        for ((roomId, p) in rows) {
            val chips = JSONArray()
            for (it in p.chips) {
                chips.put(
                    JSONObject()
                        .put("id", it.id)
                        .put("text", it.text)
                        .put("sendText", it.sendText),
                )
            }
            val menu = JSONArray()
            for (it in p.quickMenu) {
                val o = JSONObject()
                    .put("id", it.id)
                    .put("display", it.display)
                    .put("sendText", it.sendText)
                // A null icon leaves the key out; decode then reads an empty string and maps it
                // back to null.
                it.icon?.let { icon -> o.put("icon", icon) }
                menu.put(o)
            }
            val obj = JSONObject()
                .put("suggestedChips", chips)
                .put("quickMenu", menu)
            p.chipsTitle?.let { obj.put("suggestedChipsTitle", it) }
            root.put(roomId, obj)
        }
        return root.toString()
    }

    fun decode(raw: String): Map<String, RoomPresentation> {
        val root = JSONObject(raw)
        val out = HashMap<String, RoomPresentation>(root.length())
        val keys = root.keys()
        while (keys.hasNext()) {
            val roomId = keys.next()
            val obj = root.optJSONObject(roomId) ?: continue
            // The title is trimmed, so a missing key or a stored "  " both decode to null, and "
            // Hi " comes back as "Hi".
            out[roomId] = RoomPresentation(
                chips = decodeChips(obj.optJSONArray("suggestedChips")),
                chipsTitle = obj.optString("suggestedChipsTitle")
                    .trim().ifEmpty { null },
                quickMenu = decodeMenu(obj.optJSONArray("quickMenu")),
            )
        }
        return out
    }

    private fun decodeChips(array: JSONArray?): List<SuggestedChip> {
        // optJSONArray also gives null when the field holds a non-array value, so that case yields
        // an empty list too.
        if (array == null) return emptyList()
        val out = ArrayList<SuggestedChip>(array.length())
        for (i in 0 until array.length()) {
            val row = array.optJSONObject(i) ?: continue
            // id and text must be non-blank but sendText only non-empty, so sendText " " is kept
            // while id " " drops the chip.
            val id = row.optString("id").takeIf { it.isNotBlank() } ?: continue
            val text = row.optString("text").takeIf { it.isNotBlank() } ?: continue
            val sendText = row.optString("sendText").takeIf { it.isNotEmpty() } ?: continue
            out.add(SuggestedChip(id = id, text = text, sendText = sendText))
        }
        return out
    }

    private fun decodeMenu(array: JSONArray?): List<QuickMenuItem> {
        if (array == null) return emptyList()
        val out = ArrayList<QuickMenuItem>(array.length())
        for (i in 0 until array.length()) {
            val row = array.optJSONObject(i) ?: continue
            val id = row.optString("id").takeIf { it.isNotBlank() } ?: continue
            val display = row.optString("display").takeIf { it.isNotBlank() } ?: continue
            val sendText = row.optString("sendText").takeIf { it.isNotEmpty() } ?: continue
            // The icon is optional: missing or blank becomes null and the item is still kept.
            val icon = row.optString("icon").takeIf { it.isNotBlank() }
            out.add(QuickMenuItem(id = id, display = display, sendText = sendText, icon = icon))
        }
        return out
    }
}
