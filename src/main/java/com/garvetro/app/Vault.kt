/*
 * Keeps the device id, the signed-in session and the list of local shares in encrypted shared
 * preferences, each as a JSON string under its own key. Loads fall back to null or an empty list
 * when data is missing or malformed. Saves write asynchronously through apply.
 */
package com.garvetro.app

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class Vault(context: Context) {
    /**
     * Key names are encrypted with AES256-SIV and values with AES256-GCM, using a master key kept
     * in the Android Keystore.
     */
    private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
        "garvetro",
        MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
        context,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )

    fun deviceId(): String {
        val current = prefs.getString("device", "").orEmpty()
        // A stored id is reused only if it has 16–64 letters, digits, underscores or hyphens. On
        // first run the empty default fails this check, so a new UUID (36 characters, which
        // passes) is stored.
        if (current.matches(Regex("^[A-Za-z0-9_-]{16,64}$"))) return current
        val created = UUID.randomUUID().toString()
        prefs.edit().putString("device", created).apply()
        return created
    }

    fun loadSession(): Session? {
        val raw = prefs.getString("session", null) ?: return null
        return try {
            val item = JSONObject(raw)
            // A session without a token or a display name is treated as absent. A parse error,
            // such as a missing token, also yields null.
            Session(
                item.getString("token"),
                item.optString("displayName"),
                item.optString("bio"),
                item.optString("city"),
                item.optString("contact"),
                item.optBoolean("appleLinked"),
                item.optString("deviceId")
            ).takeIf { it.token.isNotEmpty() && it.displayName.isNotEmpty() }
        } catch (_: Exception) { null }
    }

    fun saveSession(session: Session?) {
        prefs.edit().apply {
            // Passing null removes the key, so the next loadSession returns null.
            if (session == null) remove("session") else putString("session", JSONObject()
                .put("token", session.token).put("displayName", session.displayName)
                .put("bio", session.bio).put("city", session.city).put("contact", session.contact)
                .put("appleLinked", session.appleLinked).put("deviceId", session.deviceId).toString())
        }.apply()
    }

    fun loadShares(): List<LocalShare> {
        val raw = prefs.getString("shares", null) ?: return emptyList()
        return try {
            val array = JSONArray(raw)
            List(array.length()) { index ->
                val item = array.getJSONObject(index)
                // savedIDs is optional. When it is missing the share gets an empty list, and empty
                // entries are dropped.
                val savedIds = item.optJSONArray("savedIDs")
                // A missing title or role defaults to "照片" or "received". A missing id or
                // masterKey throws, which discards the whole list.
                LocalShare(
                    item.getString("id"), item.getString("masterKey"), item.optString("title", "照片"),
                    item.optString("role", "received"), item.optInt("photoCount"), item.optLong("createdAt"),
                    item.optBoolean("autoSave"), savedIds?.let { ids ->
                        List(ids.length()) { ids.optString(it) }.filter { it.isNotEmpty() }
                    } ?: emptyList()
                )
            }
        } catch (_: Exception) { emptyList() }
    }

    fun saveShares(shares: List<LocalShare>) {
        val array = JSONArray()
        shares.forEach { share ->
            array.put(JSONObject()
                .put("id", share.id).put("masterKey", share.masterKey).put("title", share.title)
                .put("role", share.role).put("photoCount", share.photoCount)
                .put("createdAt", share.createdAt).put("autoSave", share.autoSave)
                .put("savedIDs", JSONArray(share.savedIDs)))
        }
        // The whole list is rewritten on every save, so an empty list stores "[]".
        prefs.edit().putString("shares", array.toString()).apply()
    }
}
