package com.garvetro.app

import android.app.Application
import android.net.Uri
import com.garvetro.seal.Seal
import java.nio.charset.StandardCharsets
import kotlin.collections.LinkedHashMap
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun MeshModel.addPhotos(
    share: LocalShare,
    uris: List<Uri>,
    session: Session
) {
    val current = share
    val gallery = state.value.gallery
    // The manifest is rebuilt from the loaded gallery, so adding while it is still empty would
    // drop the photos already in the link.
    if (gallery.isEmpty() && current.photoCount != 0) {
        stateFlow.update {
            it.copy(
                status = "先等原来的照片打开，再添加。"
            )
        }
        return
    }
    // The limit counts old and new photos together: 180 loaded plus 25 picked is refused.
    if (gallery.size + uris.size > 200) {
        stateFlow.update {
            it.copy(
                status = "一条链接最多 200 张。"
            )
        }
        return
    }
    val context = getApplication<Application>()
    val shareId = Seal.decode(current.id)
    val master = Seal.decode(current.masterKey)
    val tag = Seal.encode(Seal.accessTag(master, shareId))
    // Files and the manifest are sealed with different keys derived from the same master.
    val fileKey = Seal.derive(master, shareId, "garvetro-file-v1")
    val items = JSONArray()
    // Existing entries go first so that the new manifest keeps them; the upload loop below relies
    // on new items starting at index gallery.size.
    for (photo in gallery) {
        val item = JSONObject()
            .put("id", photo.id)
            .put("name", photo.name)
            .put("mime", photo.mime)
            .put("bytes", photo.byteCount)
            .put("nonce", photo.nonce)
        photo.sha256?.let { item.put("sha256", it) }
        if (!photo.thumbId.isNullOrBlank() && !photo.thumbNonce.isNullOrBlank()) {
            item.put(
                "thumb",
                JSONObject()
                    .put("id", photo.thumbId)
                    .put("bytes", photo.thumbBytes)
                    .put("nonce", photo.thumbNonce)
            )
        }
        items.put(item)
    }
    val blobs = LinkedHashMap<String, ByteArray>()
    val claims = JSONArray()
    for ((index, uri) in uris.withIndex()) {
        stateFlow.update {
            it.copy(
                notice = "正在加密新增 ${index + 1}/${uris.size}"
            )
        }
        // The index continues after the existing photos, for example 12, 13 and so on when 12 are
        // loaded.
        val photo = loadPhoto(context, uri, gallery.size + index)
        val objectId = Seal.random(16)
        val nonce = Seal.random(12)
        val encoded = Seal.encode(objectId)
        // Blobs are keyed by the encoded object id, which is how reservations find their bytes.
        blobs[encoded] = Seal.encrypt(
            fileKey,
            nonce,
            Seal.aad(shareId, objectId),
            photo.data
        )
        val sha = Seal.fingerprint(photo.data)
        claims.put(
            JSONObject()
                .put("sha256", sha)
                .put("kind", "shared")
        )
        val item = JSONObject()
            .put("id", encoded)
            .put("name", photo.name)
            .put("mime", photo.mime)
            .put("bytes", photo.data.size)
            .put("nonce", Seal.encode(nonce))
            .put("sha256", sha)
        val thumb = thumbnail(photo.data)
        if (thumb != null) {
            val thumbId = Seal.random(16)
            val thumbNonce = Seal.random(12)
            val encodedThumb = Seal.encode(thumbId)
            blobs[encodedThumb] = Seal.encrypt(
                fileKey,
                thumbNonce,
                Seal.aad(shareId, thumbId),
                thumb
            )
            item.put(
                "thumb",
                JSONObject()
                    .put("id", encodedThumb)
                    .put("bytes", thumb.size)
                    .put("nonce", Seal.encode(thumbNonce))
            )
        }
        items.put(item)
    }
    val manifest = JSONObject()
        .put("v", 1)
        .put("title", current.title)
        .put("items", items)
        .toString()
        .toByteArray(StandardCharsets.UTF_8)
    val manifestId = Seal.random(16)
    val manifestNonce = Seal.random(12)
    val manifestObject = Seal.encode(manifestId)
    val manifestKey = Seal.derive(master, shareId, "garvetro-manifest-v1")
    blobs[manifestObject] = Seal.encrypt(
        manifestKey,
        manifestNonce,
        Seal.aad(shareId, manifestId),
        manifest
    )

    val objects = JSONArray()
    // Only the new originals and thumbnails are reserved, because the old ones are already stored.
    for (index in gallery.size until items.length()) {
        val item = items.getJSONObject(index)
        objects.put(
            objectPayload(
                item.getString("id"),
                "original",
                item.getInt("bytes"),
                blobs.getValue(item.getString("id")).size
            )
        )
        if (item.has("thumb")) {
            val thumb = item.getJSONObject("thumb")
            objects.put(
                objectPayload(
                    thumb.getString("id"),
                    "thumb",
                    thumb.getInt("bytes"),
                    blobs.getValue(thumb.getString("id")).size
                )
            )
        }
    }
    objects.put(objectPayload(manifestObject, "manifest", manifest.size, blobs.getValue(manifestObject).size))
    stateFlow.update {
        it.copy(notice = "正在上传")
    }
    val reservations = api.reserve(
        session.token,
        current.id,
        objects
    )
    val completed = JSONArray()
    for (reservation in reservations) {
        // Every reserved id must be one of the blobs built here.
        val data = blobs[reservation.id] ?: error("上传计划对不上。")
        val parts = JSONArray()
        // A ready object uploads nothing but is still listed, with no parts.
        if (!reservation.ready) {
            var offset = 0
            // A part size of zero or less means the whole payload goes in one piece.
            val size = reservation.partSize.takeIf { it > 0 } ?: data.size
            for (part in reservation.parts) {
                // Part number 0 uploads the whole payload in one request.
                val next = if (part.partNumber == 0) {
                    data.size
                } else {
                    // With 10 MB of data and 4 MB parts, the slices are 0–4, 4–8 and 8–10 MB.
                    minOf(offset + size.coerceAtLeast(1), data.size)
                }
                val etag = api.put(
                    part.url,
                    data.copyOfRange(offset, next)
                )
                parts.put(
                    JSONObject()
                        .put("partNumber", part.partNumber)
                        .put("etag", etag)
                )
                if (part.partNumber > 0) {
                    offset = next
                }
            }
        }
        completed.put(
            JSONObject()
                .put("id", reservation.id)
                .put("byteSize", data.size)
                .put("parts", parts)
        )
    }
    api.complete(
        session.token,
        current.id,
        completed,
        manifestObject,
        Seal.encode(manifestNonce)
    )
    // A failed claim is ignored, because the upload is already complete.
    runCatching {
        api.claim(session.token, current.id, tag, claims)
    }
    loadGallery(session, current)
    // A notice that starts with "新的" is kept rather than overwritten.
    if (!state.value.notice.startsWith("新的")) {
        stateFlow.update {
            it.copy(
                notice = "已经加进原来的链接。选过自动保存的人再打开时会收到，后来打开的人也可以直接保存。",
                status = ""
            )
        }
    }
    return
}
