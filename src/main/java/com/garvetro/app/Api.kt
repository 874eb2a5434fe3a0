/*
 * Wraps the JSON HTTP API of a photo-sharing service for device registration, profiles, user
 * search, photo cards, share uploads, access-gated share reads and activity, and maps its error
 * codes to user-facing text. Almost every server request goes through the private call, which
 * joins baseUrl and path, adds the bearer token and access header when given, and returns the
 * response text or throws ApiException with the server's error code. The one OkHttpClient is
 * shared by call and by put and download, which go straight to given URLs with no auth headers. In
 * uploads, reserve returns part URLs for put to send bytes to, each put returns the ETag, and
 * complete then posts the objects with a manifest id and nonce.
 */
package com.garvetro.app

import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * The base URL comes from the garvetro.api system property if set, else the default; a trailing
 * slash is harmless because call trims it.
 */
class Api(private val baseUrl: String = System.getProperty("garvetro.api") ?: "https://photoshare.example") {
    /**
     * Read and write timeouts are long next to the connect timeout, presumably for large part
     * uploads and downloads through put and download.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .build()
    private val jsonType = "application/json".toMediaType()
    private val bytesType = "application/octet-stream".toMediaType()

    data class Account(val token: String, val alreadyRegistered: Boolean, val user: User)
    data class User(
        val id: String,
        val displayName: String,
        val bio: String,
        val city: String,
        val contact: String,
        val appleLinked: Boolean,
        val deviceId: String,
    )

    /**
     * Registration tags the device as platform "web"; account parses the reply, so a missing token
     * or user object throws.
     */
    fun register(deviceId: String, displayName: String): Account {
        val body = JSONObject()
            .put("deviceId", deviceId)
            .put("displayName", displayName)
            .put("platform", "web")
        return account(call("/v1/register", "POST", body = body.toString()))
    }

    /**
     * Sends no token, only the device id, and parses the reply with the same account parser as
     * register.
     */
    fun resume(deviceId: String): Account {
        val body = JSONObject().put("deviceId", deviceId)
        return account(call("/v1/devices/session", "POST", body = body.toString()))
    }

    fun saveProfile(token: String, displayName: String, bio: String, city: String, contact: String): User {
        val body = JSONObject()
            .put("displayName", displayName)
            .put("bio", bio)
            .put("city", city)
            .put("contact", contact)
        // The PATCH reply must hold a "user" object; without it getJSONObject throws instead of
        // returning defaults.
        val root = JSONObject(call("/v1/me", "PATCH", token, body = body.toString()))
        return user(root.getJSONObject("user"))
    }

    data class PublicUser(
        val id: String,
        val displayName: String,
        val bio: String,
        val city: String,
        val contact: String,
        val sharedCount: Int,
        val savedCount: Int,
    )

    fun searchUsers(token: String, query: String): List<PublicUser> {
        /**
         * The query is URL-encoded, and a reply without a "users" array yields an empty list;
         * missing fields become "" or 0.
         */
        val root = JSONObject(call("/v1/users?q=" + URLEncoder.encode(query, "UTF-8"), "GET", token))
        val arr = root.optJSONArray("users") ?: JSONArray()
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            PublicUser(
                o.optString("id"),
                o.optString("displayName"),
                o.optString("bio"),
                o.optString("city"),
                o.optString("contact"),
                o.optInt("sharedCount"),
                o.optInt("savedCount"),
            )
        }
    }

    data class NamedUser(val id: String, val displayName: String, val city: String)
    data class PhotoHolder(
        val id: String,
        val displayName: String,
        val city: String,
        val shared: Boolean,
        val saved: Boolean,
        val from: NamedUser?,
    )

    data class PhotoCard(
        val id: String,
        val sharedBy: List<NamedUser>,
        val holders: List<PhotoHolder>,
        val savers: List<PhotoHolder>,
    )

    fun photoCards(token: String, ids: List<String>): List<PhotoCard> {
        /**
         * An empty id list returns at once without any request.
         */
        if (ids.isEmpty()) return emptyList()
        /**
         * Each id becomes a repeated id parameter, e.g. ["a","b"] gives "id=a&id=b".
         */
        val query = ids.joinToString("&") { "id=$it" }
        val root = JSONObject(call("/v1/photos?$query", "GET", token))
        val arr = root.optJSONArray("photos") ?: JSONArray()
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            PhotoCard(
                o.optString("id"),
                names(o.optJSONArray("sharedBy")),
                holders(o.optJSONArray("holders")),
                holders(o.optJSONArray("savers")),
            )
        }
    }

    /**
     * A missing array gives an empty list; absent fields in each entry become "".
     */
    private fun names(arr: JSONArray?): List<NamedUser> {
        if (arr == null) return emptyList()
        return (0 until arr.length()).map { index ->
            val obj = arr.getJSONObject(index)
            NamedUser(obj.optString("id"), obj.optString("displayName"), obj.optString("city"))
        }
    }

    private fun holders(arr: JSONArray?): List<PhotoHolder> {
        if (arr == null) return emptyList()
        return (0 until arr.length()).map { index ->
            val obj = arr.getJSONObject(index)
            PhotoHolder(
                obj.optString("id"),
                obj.optString("displayName"),
                obj.optString("city"),
                obj.optBoolean("shared"),
                obj.optBoolean("saved"),
                obj.takeIf { it.has("from") && !it.isNull("from") }?.let {
                    val source = it.getJSONObject("from")
                    NamedUser(source.optString("id"), source.optString("displayName"), source.optString("city"))
                },
            )
        }
    }

    fun createShare(token: String, id: String, accessTag: String) {
        val body = JSONObject().put("id", id).put("accessTag", accessTag)
        // The reply body is ignored; only a failure status has an effect, through the ApiException
        // call throws.
        call("/v1/shares", "POST", token, body = body.toString())
    }

    data class UploadPart(val partNumber: Int, val url: String)
    data class UploadPlan(val id: String, val ready: Boolean, val partSize: Int, val parts: List<UploadPart>)

    /**
     * Upload ids, part numbers and part URLs are required and throw if missing, while ready
     * defaults to false and partSize to 0.
     */
    fun reserve(token: String, shareId: String, objects: JSONArray): List<UploadPlan> {
        val body = JSONObject().put("objects", objects)
        val root = JSONObject(call("/v1/shares/$shareId/uploads", "POST", token, body = body.toString()))
        val arr = root.optJSONArray("uploads") ?: JSONArray()
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            val parts = o.optJSONArray("parts") ?: JSONArray()
            UploadPlan(
                o.getString("id"),
                o.optBoolean("ready"),
                o.optInt("partSize"),
                (0 until parts.length()).map { j ->
                    val p = parts.getJSONObject(j)
                    UploadPart(p.getInt("partNumber"), p.getString("url"))
                },
            )
        }
    }

    /**
     * The body goes as raw octet-stream bytes; the returned ETag is "" when the header is absent,
     * and a failure uses the body's error code or "upload_failed".
     */
    fun put(url: String, data: ByteArray): String {
        val request = Request.Builder().url(url).put(data.toRequestBody(bytesType)).build()
        http.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw ApiException(errorCode(response.body?.string()) ?: "upload_failed")
            return response.header("ETag").orEmpty()
        }
    }

    /**
     * The objects array is passed through as given, together with the manifest id and nonce.
     */
    fun complete(token: String, shareId: String, objects: JSONArray, manifestId: String, nonce: String) {
        val body = JSONObject()
            .put("objects", objects)
            .put("manifestObjectId", manifestId)
            .put("manifestNonce", nonce)
        call("/v1/shares/$shareId/uploads/complete", "POST", token, body = body.toString())
    }

    fun claim(token: String, shareId: String, access: String, items: JSONArray) {
        // An empty items array sends no request.
        if (items.length() == 0) return
        call("/v1/shares/$shareId/photos", "POST", token, access, JSONObject().put("items", items).toString())
    }

    fun revoke(token: String, shareId: String) {
        call("/v1/shares/$shareId", "DELETE", token)
    }

    fun follow(token: String, shareId: String, access: String, on: Boolean) {
        // The same path switches between following (POST) and unfollowing (DELETE) on the flag.
        call("/v1/shares/$shareId/follow", if (on) "POST" else "DELETE", token, access)
    }

    data class ListedManifest(val id: String, val nonce: String, val url: String)

    fun manifest(token: String, shareId: String, access: String): ListedManifest {
        val o = JSONObject(call("/v1/shares/$shareId/manifest", "GET", token, access))
        /**
         * All three fields are required; a missing one throws JSONException rather than yielding
         * "".
         */
        return ListedManifest(o.getString("id"), o.getString("nonce"), o.getString("url"))
    }

    /**
     * Returns only the "url" field of the reply, which download can then fetch.
     */
    fun objectUrl(token: String, shareId: String, objectId: String, access: String): String {
        val o = JSONObject(call("/v1/shares/$shareId/objects/$objectId", "GET", token, access))
        return o.getString("url")
    }

    fun download(url: String): ByteArray {
        val request = Request.Builder().url(url).get().build()
        http.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw ApiException("download_failed")
            // A response with no body yields an empty array rather than null.
            return response.body?.bytes() ?: ByteArray(0)
        }
    }

    fun event(token: String, shareId: String, access: String, kind: String) {
        // Each event is tagged with client "web" and sent with the share's access value.
        val body = JSONObject().put("kind", kind).put("client", "web")
        call("/v1/shares/$shareId/events", "POST", token, access, body.toString())
    }

    data class ActivityRow(val displayName: String, val client: String, val count: Int, val savedAt: String)

    data class Activity(
        val viewed: List<ActivityRow>,
        val downloaded: List<ActivityRow>,
        val phones: List<ActivityRow>,
        val followers: List<ActivityRow>,
    )

    /**
     * Returns null only for a "not_found" error; every other ApiException is rethrown.
     */
    fun activity(token: String, shareId: String): Activity? {
        return try {
            val root = JSONObject(call("/v1/shares/$shareId/events", "GET", token))
            // A missing array gives length 0, so the range is empty and arr!! is never reached for
            // null.
            fun rows(arr: JSONArray?) = (0 until (arr?.length() ?: 0)).map { i ->
                val o = arr!!.getJSONObject(i)
                ActivityRow(o.optString("displayName"), o.optString("client"), o.optInt("count"), o.optString("savedAt"))
            }
            Activity(
                rows(root.optJSONArray("viewed")),
                rows(root.optJSONArray("downloaded")),
                rows(root.optJSONArray("phones")),
                rows(root.optJSONArray("followers")),
            )
        } catch (error: ApiException) {
            if (error.code == "not_found") null else throw error
        }
    }

    private fun account(raw: String): Account {
        val root = JSONObject(raw)
        // The token and user object are required, while alreadyRegistered defaults to false when
        // absent.
        return Account(root.getString("token"), root.optBoolean("alreadyRegistered"), user(root.getJSONObject("user")))
    }

    private fun user(value: JSONObject) = User(
        value.optString("id"),
        value.optString("displayName"),
        value.optString("bio"),
        value.optString("city"),
        value.optString("contact"),
        value.optBoolean("appleLinked"),
        value.optString("deviceId"),
    )

    /**
     * Returns the raw body text on a 2xx status; on any other status it throws ApiException with
     * the parsed error code or "request_failed".
     */
    private fun call(
        path: String,
        method: String,
        token: String? = null,
        access: String? = null,
        body: String? = null,
    ): String {
        val builder = Request.Builder().url(baseUrl.trimEnd('/') + path)
        token?.let { builder.header("Authorization", "Bearer $it") }
        // The access header is set only when access is non-null, so owner-side calls such as
        // revoke and activity send the token alone.
        access?.let { builder.header("X-Garvetro-Access", it) }
        val requestBody = body?.toRequestBody(jsonType)
        // GET and DELETE go without a body; other methods send "{}" when none is given
        builder.method(method, if (method == "GET" || method == "DELETE") null else requestBody ?: "{}".toRequestBody(jsonType))
        // The body is read in full inside use, so the response is closed whether the call returns
        // or throws.
        http.newCall(builder.build()).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) throw ApiException(errorCode(text) ?: "request_failed")
            return text
        }
    }

    /**
     * Returns null for a null or blank body, text that is not a JSON object, or an absent or blank
     * "error" field, which lets each caller fall back to its own code.
     */
    private fun errorCode(text: String?): String? {
        if (text.isNullOrBlank()) return null
        return try {
            JSONObject(text).optString("error").takeIf { it.isNotBlank() }
        } catch (_: Exception) {
            null
        }
    }
}

// ── 错误文案 ──────────────────────────────
fun apiMessage(error: Throwable): String = when ((error as? ApiException)?.code) {
    // Any error that is not an ApiException, such as a network or JSON parsing failure, lands in
    // this branch; codes with no case here fall to else.
    null -> "没有完成，可以再试一次。"
    "unauthorized" -> "登录已失效，请重新登记。"
    "expired" -> "这份分享已经过期。"
    "revoked" -> "这份分享已经撤销。"
    "quota" -> "空间已经用完。"
    "too_large" -> "照片太多，或单张超过 50MB。"
    "name_required" -> "先登记一个名称。"
    "bad_request" -> "填写的内容不符合要求。"
    "not_found" -> "没有找到。"
    "access_denied" -> "链接不完整，或密钥对不上。"
    "apple_required" -> "创建分享还需要绑定 Apple。安卓目前可以查看和保存。"
    "name_taken" -> "这个名称已经有人用了，换一个。"
    else -> "请求没有完成。"
}
