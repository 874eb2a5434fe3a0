/*
 * Stand-in for the photo-share server that Api.kt talks to, which can't be had here. Written from
 * Api's calls alone: JDK HttpServer on 127.0.0.1 at a free port, org.json, everything in memory.
 * It keeps only ciphertext and access tags, like the real one. The Apple sign-in stand-in lives here
 * too: a user counts as Apple-linked when its display name is listed in the system property
 * garvetro.apple (comma-separated), as if linked on another device.
 */
package com.garvetro.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class PhotoShareServer(private val partSize: Int = 8 * 1024 * 1024) : AutoCloseable {
    private class Fail(val status: Int, val code: String) : Exception(code)

    private class User(val id: String, val deviceId: String, var displayName: String) {
        var bio = ""
        var city = ""
        var contact = ""
    }

    private class Claim(val user: User, val sha256: String, val kind: String, val share: Share, val at: String)
    private class Event(val user: User, val kind: String, val client: String, val at: String)
    private class Upload(val shareId: String, val objectId: String, val size: Int, val parts: MutableMap<Int, ByteArray> = sortedMapOf())

    private class Share(val id: String, val owner: User, val accessTag: String) {
        var revoked = false
        var manifest: Pair<String, String>? = null
        val followers = LinkedHashMap<User, String>()
        val events = mutableListOf<Event>()
    }

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val users = mutableListOf<User>()
    private val tokens = HashMap<String, User>()
    private val shares = HashMap<String, Share>()
    private val claims = mutableListOf<Claim>()
    private val stored = HashMap<String, ByteArray>()
    private val uploads = HashMap<String, Upload>()
    val url = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            try {
                serve(exchange)
            } finally {
                exchange.close()
            }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun serve(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath.trim('/').split('/')
        val body = exchange.requestBody.readBytes()
        try {
            when (path[0]) {
                "v1" -> {
                    val request = if (body.isEmpty()) JSONObject() else JSONObject(String(body, Charsets.UTF_8))
                    answer(exchange, 200, route(exchange, exchange.requestMethod, path.drop(1), request).toString().toByteArray())
                }
                "parts" -> putPart(exchange, path[1], path[2].toInt(), body)
                "blobs" -> {
                    if (shares[path[1]]?.revoked == true) throw Fail(410, "revoked")
                    answer(exchange, 200, stored["${path[1]}/${path[2]}"] ?: throw Fail(404, "not_found"))
                }
                else -> answer(exchange, 404, ByteArray(0))
            }
        } catch (fail: Fail) {
            answer(exchange, fail.status, JSONObject().put("error", fail.code).toString().toByteArray())
        }
    }

    private fun answer(exchange: HttpExchange, status: Int, bytes: ByteArray) {
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun route(exchange: HttpExchange, method: String, path: List<String>, body: JSONObject): JSONObject {
        when ("$method ${path[0]}") {
            "POST register" -> return register(body)
            "POST devices" -> {
                val user = users.find { it.deviceId == body.optString("deviceId") } ?: throw Fail(404, "not_found")
                return account(user, false)
            }
        }
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val user = tokens[token] ?: throw Fail(401, "unauthorized")
        when ("$method ${path[0]}") {
            "PATCH me" -> {
                user.displayName = body.optString("displayName", user.displayName)
                user.bio = body.optString("bio")
                user.city = body.optString("city")
                user.contact = body.optString("contact")
                return JSONObject().put("user", userJson(user))
            }
            "GET users" -> {
                val query = query(exchange, "q").firstOrNull().orEmpty()
                val found = users.filter { u -> listOf(u.displayName, u.city, u.contact).any { it.contains(query, ignoreCase = true) } }
                return JSONObject().put("users", JSONArray(found.map { u ->
                    userJson(u).put("sharedCount", claims.count { it.user == u && it.kind == "shared" })
                        .put("savedCount", claims.count { it.user == u && it.kind == "saved" })
                }))
            }
            "GET photos" -> return JSONObject().put("photos", JSONArray(query(exchange, "id").distinct().mapNotNull(::photoCard)))
            "POST shares" -> if (path.size == 1) {
                if (!appleLinked(user)) throw Fail(403, "apple_required")
                val id = body.optString("id").ifEmpty { throw Fail(400, "bad_request") }
                shares[id] = Share(id, user, body.optString("accessTag"))
                return JSONObject()
            }
        }
        if (path[0] != "shares" || path.size < 2) throw Fail(404, "not_found")
        val share = shares[path[1]] ?: throw Fail(404, "not_found")
        if (share.revoked) throw Fail(410, "revoked")
        val access = exchange.requestHeaders.getFirst("X-Garvetro-Access")
        if (access != null && access != share.accessTag) throw Fail(403, "access_denied")
        return shareRoute(method, path.drop(2), body, user, share)
    }

    private fun shareRoute(method: String, path: List<String>, body: JSONObject, user: User, share: Share): JSONObject {
        val now = Instant.now().toString()
        when ("$method ${path.joinToString("/")}") {
            "DELETE " -> {
                if (share.owner != user) throw Fail(403, "access_denied")
                share.revoked = true
            }
            "POST uploads" -> return JSONObject().put("uploads", JSONArray(objects(body).map { plan(share, it) }))
            "POST uploads/complete" -> {
                for (item in objects(body)) complete(share, item)
                val manifestId = body.optString("manifestObjectId")
                if ("${share.id}/$manifestId" !in stored) throw Fail(400, "bad_request")
                share.manifest = manifestId to body.optString("manifestNonce")
            }
            "GET manifest" -> {
                val (id, nonce) = share.manifest ?: throw Fail(404, "not_found")
                return JSONObject().put("id", id).put("nonce", nonce).put("url", "$url/blobs/${share.id}/$id")
            }
            "POST photos" -> for (item in objects(body, "items")) {
                val claim = Claim(user, item.getString("sha256"), item.getString("kind"), share, now)
                if (claims.none { it.user == user && it.sha256 == claim.sha256 && it.kind == claim.kind && it.share == share }) claims += claim
            }
            "POST follow" -> share.followers[user] = now
            "DELETE follow" -> share.followers.remove(user)
            "POST events" -> share.events += Event(user, body.optString("kind"), body.optString("client"), now)
            "GET events" -> {
                if (share.owner != user) throw Fail(403, "access_denied")
                fun clientOf(who: User) = share.events.lastOrNull { it.user == who }?.client.orEmpty()
                fun rows(list: List<Triple<User, String, String>>) = JSONArray(list.groupBy { it.first to it.second }.map { (key, hits) ->
                    JSONObject().put("displayName", key.first.displayName).put("client", key.second).put("count", hits.size).put("savedAt", hits.last().third)
                })
                fun events(kind: String) = rows(share.events.filter { it.kind == kind }.map { Triple(it.user, it.client, it.at) })
                return JSONObject()
                    .put("viewed", events("view"))
                    .put("downloaded", events("save"))
                    .put("phones", rows(claims.filter { it.share == share && it.kind == "saved" }.map { Triple(it.user, clientOf(it.user), it.at) }))
                    .put("followers", rows(share.followers.map { (who, at) -> Triple(who, clientOf(who), at) }))
            }
            else -> {
                if (method != "GET" || path.size != 2 || path[0] != "objects") throw Fail(404, "not_found")
                if ("${share.id}/${path[1]}" !in stored) throw Fail(404, "not_found")
                return JSONObject().put("url", "$url/blobs/${share.id}/${path[1]}")
            }
        }
        return JSONObject()
    }

    private fun register(body: JSONObject): JSONObject {
        val deviceId = body.optString("deviceId")
        val name = body.optString("displayName").trim()
        if (name.isEmpty()) throw Fail(400, "name_required")
        users.find { it.deviceId == deviceId }?.let { return account(it, true) }
        if (users.any { it.displayName == name }) throw Fail(409, "name_taken")
        val user = User(UUID.randomUUID().toString(), deviceId, name)
        users += user
        return account(user, false)
    }

    private fun account(user: User, alreadyRegistered: Boolean): JSONObject {
        val token = UUID.randomUUID().toString()
        tokens[token] = user
        return JSONObject().put("token", token).put("alreadyRegistered", alreadyRegistered).put("user", userJson(user))
    }

    private fun appleLinked(user: User) =
        System.getProperty("garvetro.apple").orEmpty().split(',').any { it.trim() == user.displayName }

    private fun userJson(user: User) = JSONObject()
        .put("id", user.id).put("displayName", user.displayName).put("bio", user.bio).put("city", user.city)
        .put("contact", user.contact).put("appleLinked", appleLinked(user)).put("deviceId", user.deviceId)

    private fun named(user: User) = JSONObject().put("id", user.id).put("displayName", user.displayName).put("city", user.city)

    private fun photoCard(sha256: String): JSONObject? {
        val about = claims.filter { it.sha256 == sha256 }
        if (about.isEmpty()) return null
        val holders = about.map { it.user }.distinct().map { who ->
            val mine = about.filter { it.user == who }
            val saved = mine.firstOrNull { it.kind == "saved" }
            named(who).put("shared", mine.any { it.kind == "shared" }).put("saved", saved != null)
                .put("from", saved?.let { named(it.share.owner) } ?: JSONObject.NULL)
        }
        return JSONObject().put("id", sha256)
            .put("sharedBy", JSONArray(about.filter { it.kind == "shared" }.map { it.user }.distinct().map(::named)))
            .put("holders", JSONArray(holders))
            .put("savers", JSONArray(holders.filter { it.getBoolean("saved") }))
    }

    private fun plan(share: Share, item: JSONObject): JSONObject {
        val id = item.getString("id")
        if (item.optLong("plaintextBytes") > 50L * 1024 * 1024) throw Fail(413, "too_large")
        val plan = JSONObject().put("id", id).put("partSize", partSize)
        if ("${share.id}/$id" in stored) return plan.put("ready", true).put("parts", JSONArray())
        val size = item.optInt("ciphertextBytes")
        val key = UUID.randomUUID().toString()
        uploads[key] = Upload(share.id, id, size)
        // Part 0 carries an object that fits one part; a larger one goes in parts 1..n.
        val numbers = if (size <= partSize) listOf(0) else (1..(size + partSize - 1) / partSize).toList()
        return plan.put("ready", false).put("parts", JSONArray(numbers.map { JSONObject().put("partNumber", it).put("url", "$url/parts/$key/$it") }))
    }

    private fun putPart(exchange: HttpExchange, key: String, number: Int, bytes: ByteArray) {
        val upload = uploads[key] ?: throw Fail(404, "not_found")
        upload.parts[number] = bytes
        exchange.responseHeaders.set("ETag", etag(bytes))
        answer(exchange, 200, ByteArray(0))
    }

    private fun complete(share: Share, item: JSONObject) {
        val id = item.getString("id")
        val listed = objects(item, "parts").sortedBy { it.getInt("partNumber") }
        if (listed.isEmpty()) {
            if ("${share.id}/$id" !in stored) throw Fail(400, "bad_request")
            return
        }
        val upload = uploads.values.find { it.shareId == share.id && it.objectId == id } ?: throw Fail(400, "bad_request")
        val joined = listed.fold(ByteArray(0)) { all, part ->
            val bytes = upload.parts[part.getInt("partNumber")] ?: throw Fail(400, "bad_request")
            if (etag(bytes) != part.optString("etag")) throw Fail(400, "bad_request")
            all + bytes
        }
        if (listed.size != upload.parts.size || joined.size != upload.size || joined.size != item.optInt("byteSize")) throw Fail(400, "bad_request")
        stored["${share.id}/$id"] = joined
        uploads.values.remove(upload)
    }

    private fun etag(bytes: ByteArray) =
        "\"" + MessageDigest.getInstance("SHA-256").digest(bytes).take(16).joinToString("") { "%02x".format(it) } + "\""

    private fun objects(body: JSONObject, name: String = "objects"): List<JSONObject> {
        val array = body.optJSONArray(name) ?: JSONArray()
        return List(array.length()) { array.getJSONObject(it) }
    }

    private fun query(exchange: HttpExchange, name: String): List<String> =
        exchange.requestURI.rawQuery.orEmpty().split('&').map { it.split('=', limit = 2) }
            .filter { it.size == 2 && it[0] == name }.map { URLDecoder.decode(it[1], "UTF-8") }
}
