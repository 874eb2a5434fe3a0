/*
 * Holds all screen state in one StateFlow and runs device registration, profile editing, people
 * search and encrypted photo shares through Api, Vault and Seal. Each user action reads the
 * current UiState and checks its preconditions on the calling thread, then hands network and
 * crypto work to launchIo, which sets the busy flag and turns exceptions into a status message. A
 * share is a random share id plus a master key: Seal derives from them an access tag sent to the
 * server and separate keys for photo files and for the manifest that lists them. Creating or
 * extending a share encrypts blobs, reserves upload slots, PUTs the bytes in parts and calls
 * complete with a fresh manifest. Opening a share decrypts that manifest and then fetches
 * thumbnails, with originals fetched when a photo is shown or saved.
 */
package com.garvetro.app

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garvetro.seal.Seal
import com.garvetro.seal.makeShareUrl
import com.garvetro.seal.parseShareUrl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject

/**
 * As an AndroidViewModel it lives across configuration changes, and coroutines in viewModelScope
 * are cancelled only when the model is cleared.
 */
class MeshModel(app: Application) : AndroidViewModel(app) {
    private val api = Api()
    /**
     * Stores the session, the device id and the LocalShare list. Every edit to the share list
     * first reloads it from here, so the stored list, not state.shares, is the base for changes.
     */
    internal val vault = Vault(app)
    /**
     * Only this class writes state. Every change is an update with copy, so coroutines running at
     * the same time each apply their fields on top of the latest value.
     */
    private val stateFlow = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = stateFlow

    init {
        // Restoring starts as soon as the model exists. Until it finishes, state.session is null
        // and actions that need a session stop early.
        restore()
    }

    /**
     * These setters only change the in-memory draft. Nothing is sent or stored until register,
     * saveProfile or findPeople reads the values.
     */
    fun updateDraft(name: String) {
        stateFlow.update { it.copy(draftName = name) }
    }

    fun updateBio(value: String) {
        stateFlow.update { it.copy(bio = value) }
    }

    fun updateCity(value: String) {
        stateFlow.update { it.copy(city = value) }
    }

    fun updateContact(value: String) {
        stateFlow.update { it.copy(contact = value) }
    }

    fun updateQuery(value: String) {
        stateFlow.update { it.copy(peopleQuery = value) }
    }

    fun restore() {
        viewModelScope.launch {
            // restoreSession may call the server, so it runs on the IO dispatcher.
            val session = withContext(Dispatchers.IO) { restoreSession() }
            val shares = vault.loadShares()
            // ready is set even when no session was found, so the UI can tell "not registered"
            // apart from "still loading". Profile fields fall back to empty strings.
            stateFlow.update {
                it.copy(
                    ready = true,
                    session = session,
                    shares = shares,
                    bio = session?.bio.orEmpty(),
                    city = session?.city.orEmpty(),
                    contact = session?.contact.orEmpty()
                )
            }
        }
    }

    /**
     * Prefers the session stored in the vault. Only when none exists does it ask the server to
     * resume the account bound to this device id.
     */
    internal suspend fun restoreSession(): Session? {
        val saved = vault.loadSession()
        if (saved != null) {
            return saved
        }
        // Any failure of the resume call, such as no network or an unknown device, is treated as
        // "no account", so startup yields null instead of an error.
        val account = runCatching {
            api.resume(vault.deviceId())
        }.getOrNull()
        if (account == null) {
            return null
        }
        // A resumed account is written to the vault, so the next start takes the local path above.
        return storeAccount(account)
    }

    fun register() {
        // Names are trimmed, so a name of only spaces counts as empty and no request is sent.
        val name = state.value.draftName.trim()
        if (name.isEmpty()) {
            stateFlow.update { it.copy(status = "先写一个名称。") }
            return
        }
        launchIo {
            val account = api.register(vault.deviceId(), name)
            val session = storeAccount(account)
            // When the device was registered before, the server keeps the first name, and
            // session.displayName shows that name rather than the draft.
            val notice = if (account.alreadyRegistered) {
                "这台设备已经注册为 ${session.displayName}。名称保持第一次填写的。"
            } else {
                "已注册为 ${session.displayName}。"
            }
            // Profile fields are refilled from the server's answer, and any earlier status error
            // is cleared.
            stateFlow.update {
                it.copy(
                    session = session,
                    bio = session.bio,
                    city = session.city,
                    contact = session.contact,
                    notice = notice,
                    status = ""
                )
            }
        }
    }

    fun saveProfile() {
        val session = state.value.session ?: return
        // A blank draft keeps the current display name, so saving the profile alone never clears
        // the name.
        val clean = state.value.draftName.trim().ifEmpty { session.displayName }
        launchIo {
            // bio, city and contact are read from state when the coroutine runs, not when
            // saveProfile was called.
            val user = api.saveProfile(session.token, clean, state.value.bio, state.value.city, state.value.contact)
            // The server's returned values win over local drafts. An empty deviceId from the
            // server keeps the one already in the session.
            val next = session.copy(
                displayName = user.displayName,
                bio = user.bio,
                city = user.city,
                contact = user.contact,
                appleLinked = user.appleLinked,
                deviceId = user.deviceId.ifEmpty { session.deviceId }
            )
            // The vault is written before state, so a restart after this point sees the new
            // profile.
            vault.saveSession(next)
            stateFlow.update { it.copy(session = next, notice = "资料已保存。别人可以用名称、城市或联系方式找到你。", status = "") }
        }
    }

    fun findPeople() {
        val session = state.value.session ?: return
        val query = state.value.peopleQuery.trim()
        // An empty query clears earlier results without a request.
        if (query.isEmpty()) {
            stateFlow.update { it.copy(people = emptyList()) }
            return
        }
        launchIo {
            val people = api.searchUsers(session.token, query)
            stateFlow.update {
                // The "not found" notice appears only for an empty result; any other result clears
                // the notice.
                it.copy(people = people, notice = if (people.isEmpty()) "没有找到这个人。" else "", status = "")
            }
        }
    }

    fun createShare(uris: List<Uri>, title: String) {
        // Checks run in this order: a session, then the appleLinked flag, then a non-empty
        // selection, then at most 200 photos. An empty selection returns without any message.
        val session = state.value.session ?: run {
            stateFlow.update { it.copy(status = "先登记这台设备的名称。") }
            return
        }
        if (!session.appleLinked) {
            stateFlow.update { it.copy(status = "先用 Apple 登录，再分享照片。") }
            return
        }
        if (uris.isEmpty()) return
        if (uris.size > 200) {
            stateFlow.update { it.copy(status = "一次最多 200 张。") }
            return
        }
        launchIo {
            // The old link is cleared first, so a failed run never leaves an earlier shareUrl on
            // screen.
            stateFlow.update { it.copy(notice = "正在读取照片", shareUrl = "") }
            val context = getApplication<Application>()
            // The share id and master key come from Seal.random. Only shareIdText and the access
            // tag derived from both are sent to the server; masterText goes only into the vault
            // and into the link built by makeShareUrl.
            val shareId = Seal.random(16)
            val master = Seal.random(32)
            val shareIdText = Seal.encode(shareId)
            val masterText = Seal.encode(master)
            val accessTag = Seal.encode(Seal.accessTag(master, shareId))
            // The share is created on the server before any upload, so the reserve and complete
            // calls below refer to an existing share id.
            api.createShare(session.token, shareIdText, accessTag)

            // The Seal.INFO_FILE and Seal.INFO_MANIFEST labels are also used in loadGallery,
            // addPhotos and original(). Changing them leaves existing shares undecryptable.
            val key = Seal.derive(master, shareId, Seal.INFO_FILE)
            // items becomes the manifest's item list. blobs maps each encoded object id to its
            // ciphertext, and is later matched against the server's upload plans.
            val items = JSONArray()
            val blobs = mutableMapOf<String, ByteArray>()
            // A Long is used because the limit of 2 × 1024 × 1024 × 1024 = 2,147,483,648 bytes is
            // one more than Int.MAX_VALUE.
            var total = 0L
            for ((index, uri) in uris.withIndex()) {
                stateFlow.update { it.copy(notice = "正在加密 ${index + 1}/${uris.size}") }
                val loaded = loadPhoto(context, uri, index)
                total += loaded.data.size
                // The check runs after each photo is read, so a set that crosses 2GB fails at the
                // photo that crosses it, before that photo is encrypted or anything is uploaded.
                if (total > 2L * 1024 * 1024 * 1024) {
                    throw IllegalStateException("这一组照片超过 2GB。")
                }
                // Every original and every thumbnail gets its own object id and nonce. The aad
                // built from the share id and object id is rebuilt the same way when decrypting in
                // loadGallery and original().
                val itemId = Seal.random(16)
                val nonce = Seal.random(12)
                val itemText = Seal.encode(itemId)
                val aad = Seal.aad(shareId, itemId)
                blobs[itemText] = Seal.encrypt(key, nonce, aad, loaded.data)
                // The item records the nonce and the plaintext size needed to decrypt and display
                // the photo later. sha256 is taken over the plaintext bytes.
                val item = JSONObject()
                    .put("id", itemText)
                    .put("name", loaded.name)
                    .put("mime", loaded.mime)
                    .put("bytes", loaded.data.size)
                    .put("nonce", Seal.encode(nonce))
                    .put("sha256", Seal.fingerprint(loaded.data))
                // When thumbnail returns null, the item has no "thumb" key, and loadGallery then
                // leaves that photo without a preview.
                val thumb = thumbnail(loaded.data)
                if (thumb != null) {
                    val thumbId = Seal.random(16)
                    val thumbNonce = Seal.random(12)
                    val thumbText = Seal.encode(thumbId)
                    blobs[thumbText] = Seal.encrypt(key, thumbNonce, Seal.aad(shareId, thumbId), thumb)
                    item.put("thumb", JSONObject().put("id", thumbText).put("bytes", thumb.size).put("nonce", Seal.encode(thumbNonce)))
                }
                items.put(item)
            }
            // Manifest format version 1. A blank title falls back to the same default that is
            // stored in the LocalShare below.
            val manifest = JSONObject()
                .put("v", 1)
                .put("title", title.ifBlank { "旅行照片" })
                .put("items", items)
                .toString()
                .toByteArray(Charsets.UTF_8)
            val manifestId = Seal.random(16)
            val manifestNonce = Seal.random(12)
            val manifestText = Seal.encode(manifestId)
            // The manifest has its own derived key, separate from the file key, and its own object
            // id, nonce and aad.
            val manifestKey = Seal.derive(master, shareId, Seal.INFO_MANIFEST)
            blobs[manifestText] = Seal.encrypt(
                manifestKey,
                manifestNonce,
                Seal.aad(shareId, manifestId),
                manifest
            )

            // One entry per blob: each original, its thumbnail if any, and the manifest last. Each
            // entry gives plaintext and ciphertext sizes.
            val objects = JSONArray()
            for (i in 0 until items.length()) {
                val item = items.getJSONObject(i)
                // getValue cannot miss here, because every id in items was put into blobs in the
                // loop above.
                objects.put(objectPayload(item.getString("id"), "original", item.getInt("bytes"), blobs.getValue(item.getString("id")).size))
                if (item.has("thumb")) {
                    val thumb = item.getJSONObject("thumb")
                    objects.put(objectPayload(thumb.getString("id"), "thumb", thumb.getInt("bytes"), blobs.getValue(thumb.getString("id")).size))
                }
            }
            objects.put(objectPayload(manifestText, "manifest", manifest.size, blobs.getValue(manifestText).size))
            stateFlow.update { it.copy(notice = "正在上传") }
            val plans = api.reserve(session.token, shareIdText, objects)
            val parts = JSONArray()
            for (plan in plans) {
                // A plan whose id is not among our blobs aborts the whole share with a status
                // message.
                val bytes = blobs[plan.id] ?: throw IllegalStateException("上传计划对不上。")
                val uploadedParts = JSONArray()
                // A plan already marked ready gets no upload, but it is still listed for complete
                // with an empty parts array.
                if (!plan.ready) {
                    var offset = 0
                    // With no part size from the server, a numbered part covers the whole blob in
                    // one request.
                    val width = if (plan.partSize > 0) plan.partSize else bytes.size
                    // Example: a 12 MiB blob with partSize 5 MiB and parts 1, 2, 3 is cut into
                    // [0,5), [5,10) and [10,12) MiB. offset advances only after numbered parts.
                    for (part in plan.parts) {
                        // Part number 0 carries the rest of the object in a single request.
                        val end = if (part.partNumber == 0) bytes.size else minOf(offset + maxOf(width, 1), bytes.size)
                        // Each returned etag is kept with its part number, because complete needs
                        // both to assemble the object.
                        val etag = api.put(part.url, bytes.copyOfRange(offset, end))
                        uploadedParts.put(JSONObject().put("partNumber", part.partNumber).put("etag", etag))
                        if (part.partNumber > 0) offset = end
                    }
                }
                // byteSize is the ciphertext length, which is what was uploaded.
                parts.put(JSONObject().put("id", plan.id).put("byteSize", bytes.size).put("parts", uploadedParts))
            }
            // The manifest nonce is not stored inside any object. complete hands it to the server,
            // and loadGallery reads it back as manifest.nonce.
            api.complete(session.token, shareIdText, parts, manifestText, Seal.encode(manifestNonce))
            val claims = JSONArray()
            for (i in 0 until items.length()) {
                claims.put(JSONObject().put("sha256", items.getJSONObject(i).getString("sha256")).put("kind", "shared"))
            }
            // Claims are best effort: a failure here does not undo a share that is already
            // complete.
            runCatching { api.claim(session.token, shareIdText, accessTag, claims) }

            val share = LocalShare(shareIdText, masterText, title.ifBlank { "旅行照片" }, "sent", items.length(), System.currentTimeMillis())
            // The new share goes first in the list, and any stored entry with the same id is
            // replaced rather than duplicated.
            val next = listOf(share) + vault.loadShares().filter { it.id != share.id }
            vault.saveShares(next)
            stateFlow.update {
                it.copy(
                    shares = next,
                    shareUrl = makeShareUrl(shareIdText, masterText),
                    notice = "链接已经准备好。发出去时要带上井号后面的密钥。以后还可以往这条链接里加照片。"
                )
            }
        }
    }

    fun accept(text: String) {
        // parseShareUrl returns null when the text has no key part, and then nothing is stored.
        val parsed = parseShareUrl(text)
        if (parsed == null) {
            stateFlow.update { it.copy(status = "这个链接里没有密钥。请粘贴完整链接，井号后面的部分也要保留。") }
            return
        }
        val current = vault.loadShares()
        // A link that is already in the list keeps its stored entry, with its role, title and
        // autoSave flag. Only a new link is added, with role "received" and a photo count of 0.
        val next = if (current.any { it.id == parsed.id }) current else
            listOf(LocalShare(parsed.id, parsed.masterKey, "收到的照片", "received", 0, System.currentTimeMillis())) + current
        vault.saveShares(next)
        // first cannot fail, because next contains parsed.id in both branches.
        val share = next.first { it.id == parsed.id }
        stateFlow.update { it.copy(shares = next, status = "") }
        open(share)
    }

    fun open(share: LocalShare) {
        // The state is checked for a session before opening, since every download below needs its
        // token.
        val session = state.value.session ?: run {
            stateFlow.update { it.copy(status = "先登记这台设备的名称。") }
            return
        }
        launchIo {
            loadGallery(session, share)
        }
    }

    /**
     * Makes blocking Api calls and is not suspend. It must be called from inside launchIo or
     * addPhotos, which run on the IO dispatcher.
     */
    private fun loadGallery(session: Session, share: LocalShare) {
        // The previous gallery, cards and selection are cleared first, so photos from another
        // share are never shown under this one.
        stateFlow.update { it.copy(notice = "正在解密", openShare = share, gallery = emptyList(), activity = null, cards = emptyMap(), selected = -1) }
        val id = Seal.decode(share.id)
        val master = Seal.decode(share.masterKey)
        val accessTag = Seal.encode(Seal.accessTag(master, id))
        // The server gives the manifest object only for the access tag matching this share id and
        // master key.
        val manifest = api.manifest(session.token, share.id, accessTag)
        val manifestKey = Seal.derive(master, id, Seal.INFO_MANIFEST)
        // Decrypting with the manifest key and the aad of (share id, manifest id) mirrors how
        // createShare and addPhotos sealed it. A wrong key fails here and the error becomes the
        // status.
        val plain = Seal.decrypt(manifestKey, Seal.decode(manifest.nonce), Seal.aad(id, Seal.decode(manifest.id)), api.download(manifest.url))
        val root = JSONObject(String(plain, Charsets.UTF_8))
        val items = root.getJSONArray("items")
        val key = Seal.derive(master, id, Seal.INFO_FILE)
        val photos = mutableListOf<GalleryPhoto>()
        for (i in 0 until items.length()) {
            val item = items.getJSONObject(i)
            // A missing "thumb" and an explicit JSON null are both treated as "no thumbnail".
            val thumb = if (item.has("thumb") && !item.isNull("thumb")) item.getJSONObject("thumb") else null
            var preview: ByteArray? = null
            if (thumb != null) {
                // A failed thumbnail download or decrypt leaves preview null for that photo
                // instead of failing the whole gallery.
                runCatching {
                    val encrypted = api.download(api.objectUrl(session.token, share.id, thumb.getString("id"), accessTag))
                    preview = Seal.decrypt(key, Seal.decode(thumb.getString("nonce")), Seal.aad(id, Seal.decode(thumb.getString("id"))), encrypted)
                }
            }
            // Missing name, mime or size fall back to defaults, and a blank sha256 is stored as
            // null so it is left out of photo-card lookups.
            photos += GalleryPhoto(
                id = item.getString("id"),
                name = item.optString("name", "照片"),
                mime = item.optString("mime", "image/jpeg"),
                byteCount = item.optInt("bytes"),
                nonce = item.getString("nonce"),
                sha256 = item.optString("sha256").takeIf(String::isNotBlank),
                thumbId = thumb?.optString("id"),
                thumbNonce = thumb?.optString("nonce"),
                thumbBytes = thumb?.optInt("bytes") ?: 0,
                preview = preview
            )
        }
        // The title and photo count from the decrypted manifest replace the local placeholders,
        // for example the "received" entry created by accept with count 0.
        val opened = share.copy(title = root.optString("title", share.title), photoCount = photos.size)
        val shares = vault.loadShares().map { if (it.id == opened.id) opened else it }
        vault.saveShares(shares)
        val hashes = photos.mapNotNull { it.sha256 }.distinct()
        // Photo cards are optional: any failure gives an empty map.
        val cards = runCatching { api.photoCards(session.token, hashes).associateBy { it.id } }.getOrDefault(emptyMap())
        runCatching { api.event(session.token, share.id, accessTag, "view") }
        // Activity is only fetched for shares this device created.
        val activity = if (share.role == "sent") {
            runCatching { api.activity(session.token, share.id) }.getOrNull()
        } else null
        stateFlow.update {
            it.copy(
                shares = shares,
                openShare = opened,
                gallery = photos,
                cards = cards,
                activity = activity,
                notice = "${photos.count()} 张照片",
                status = ""
            )
        }
        // Runs last, so its "新的" notice, if any, replaces the photo-count notice set just above.
        absorbNew(session, opened, photos)
    }

    fun addPhotos(uris: List<Uri>) {
        val session = state.value.session ?: run {
            stateFlow.update { it.copy(status = "先登记这台设备的名称。") }
            return
        }
        // Adding photos needs an open share; without one the call returns silently.
        val share = state.value.openShare ?: return
        if (!session.appleLinked) {
            stateFlow.update { it.copy(status = "先用 Apple 登录，再添加照片。") }
            return
        }
        if (uris.isEmpty()) return
        launchIo {
            addPhotos(share, uris, session)
        }
    }

    internal suspend fun addPhotos(
        share: LocalShare,
        uris: List<Uri>,
        session: Session
    ) {
        val gallery = state.value.gallery
        // An empty gallery for a share that reports photos means the originals are not loaded yet.
        // Writing a manifest now would drop them. A share with photoCount 0 may proceed with an
        // empty gallery.
        if (gallery.isEmpty() && share.photoCount != 0) {
            stateFlow.update {
                it.copy(
                    status = "先等原来的照片打开，再添加。"
                )
            }
            return
        }
        // Example: 190 existing photos plus 11 new ones is 201, which is refused; 10 new ones is
        // allowed.
        if (gallery.size + uris.size > 200) {
            stateFlow.update {
                it.copy(
                    status = "一条链接最多 200 张。"
                )
            }
            return
        }
        val context = getApplication<Application>()
        val shareId = Seal.decode(share.id)
        val master = Seal.decode(share.masterKey)
        val tag = Seal.encode(Seal.accessTag(master, shareId))
        val fileKey = Seal.derive(master, shareId, Seal.INFO_FILE)
        val items = JSONArray()
        // Existing photos are copied into the new manifest with their original ids and nonces, so
        // their uploaded objects are reused, not uploaded again.
        for (photo in gallery) {
            val item = JSONObject()
                .put("id", photo.id)
                .put("name", photo.name)
                .put("mime", photo.mime)
                .put("bytes", photo.byteCount)
                .put("nonce", photo.nonce)
            // Photos whose hash is unknown are written without a sha256 key, the same way
            // loadGallery reads them back.
            photo.sha256?.let { item.put("sha256", it) }
            // A thumbnail is kept only when both its id and nonce are present; otherwise the photo
            // is listed without one.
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
            // The index continues after the existing photos, so new photos are numbered from
            // gallery.size.
            val photo = loadPhoto(context, uri, gallery.size + index)
            val objectId = Seal.random(16)
            val nonce = Seal.random(12)
            val encoded = Seal.encode(objectId)
            blobs[encoded] = Seal.encrypt(
                fileKey,
                nonce,
                Seal.aad(shareId, objectId),
                photo.data
            )
            // Only the new photos are claimed; the existing ones were claimed when they were first
            // added.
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
        // The manifest keeps the share's current title. It is encrypted under a new object id and
        // nonce, and complete points the share at this new manifest.
        val manifest = JSONObject()
            .put("v", 1)
            .put("title", share.title)
            .put("items", items)
            .toString()
            .toByteArray(Charsets.UTF_8)
        val manifestId = Seal.random(16)
        val manifestNonce = Seal.random(12)
        val manifestObject = Seal.encode(manifestId)
        val manifestKey = Seal.derive(master, shareId, Seal.INFO_MANIFEST)
        blobs[manifestObject] = Seal.encrypt(
            manifestKey,
            manifestNonce,
            Seal.aad(shareId, manifestId),
            manifest
        )

        val objects = JSONArray()
        // Only the items appended after the existing gallery are reserved for upload, plus the new
        // manifest below.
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
        // Uploads go into the existing share id, so the link already sent to others stays valid.
        val reservations = api.reserve(
            session.token,
            share.id,
            objects
        )
        val completed = JSONArray()
        for (reservation in reservations) {
            val data = blobs[reservation.id] ?: error("上传计划对不上。")
            val parts = JSONArray()
            if (!reservation.ready) {
                var offset = 0
                // Same part rule as in createShare: no part size means one numbered part covers
                // the whole blob.
                val size = reservation.partSize.takeIf { it > 0 } ?: data.size
                for (part in reservation.parts) {
                    // Part number 0 uploads the whole payload in one request.
                    val next = if (part.partNumber == 0) {
                        data.size
                    } else {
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
            share.id,
            completed,
            manifestObject,
            Seal.encode(manifestNonce)
        )
        runCatching {
            api.claim(session.token, share.id, tag, claims)
        }
        // Reloading rebuilds the gallery from the new manifest. When the share has autoSave on,
        // absorbNew may run and set a notice starting with "新的".
        loadGallery(session, share)
        // A notice that starts with "新的" is kept rather than overwritten.
        if (!state.value.notice.startsWith("新的")) {
            stateFlow.update {
                it.copy(
                    notice = "已经加进原来的链接。选过自动保存的人再打开时会收到，后来打开的人也可以直接保存。",
                    status = ""
                )
            }
        }
    }

    fun select(index: Int) {
        stateFlow.update { it.copy(selected = index) }
        // A negative index only clears the selection and downloads nothing.
        if (index < 0) return
        showOriginal(index)
    }

    fun step(delta: Int) {
        val count = state.value.gallery.size
        if (count == 0 || state.value.selected < 0) return
        // Wraps around: with 5 photos, step(-1) from 0 gives (0 - 1 + 5) % 5 = 4, and step(1) from
        // 4 gives 0.
        select((state.value.selected + delta + count) % count)
    }

    fun closeGallery() {
        // Only the open gallery is cleared; the share list and the current notice stay as they
        // are.
        stateFlow.update {
            it.copy(
                openShare = null,
                gallery = emptyList(),
                activity = null,
                cards = emptyMap(),
                selected = -1
            )
        }
    }

    fun saveSelected() {
        // Nothing is saved while no photo is selected (selected is -1).
        val index = state.value.selected.takeIf { it >= 0 } ?: return
        savePhotos(listOf(index))
    }

    fun saveAll() {
        if (state.value.gallery.isEmpty()) return
        // Saving every photo also asks the server to follow the share, so later additions are
        // saved automatically.
        savePhotos(state.value.gallery.indices.toList(), alsoFollow = true)
    }

    fun setAutoSave(on: Boolean) {
        val session = state.value.session
        val share = state.value.openShare
        // Both a session and an open share are needed. Otherwise the same "register first" status
        // is shown.
        if (session != null && share != null) {
            launchIo {
                val accessTag = Seal.encode(Seal.accessTag(Seal.decode(share.masterKey), Seal.decode(share.id)))
                // If follow fails, the exception reaches launchIo and the local autoSave flag is
                // left unchanged.
                api.follow(session.token, share.id, accessTag, on)
                val updated = share.copy(autoSave = on)
                val shares = vault.loadShares().map { if (it.id == share.id) updated else it }
                vault.saveShares(shares)
                stateFlow.update {
                    it.copy(
                        shares = shares,
                        openShare = updated,
                        notice = if (on) "以后这条链接再增加照片，打开时会自动保存到相册。" else "自动保存已经关闭。"
                    )
                }
            }
            return
        }
        stateFlow.update { it.copy(status = "先登记这台设备的名称。") }
    }

    fun remove(share: LocalShare) {
        // The session is read before launching. A null session still removes the entry locally,
        // without telling the server.
        val session = state.value.session
        launchIo {
            removeShare(session, share)
        }
    }

    internal suspend fun removeShare(session: Session?, share: LocalShare) {
        if (session != null) {
            // The "remove" event is best effort; the local entry is removed even if the event
            // fails.
            runCatching {
                val shareId = Seal.decode(share.id)
                api.event(
                    session.token,
                    share.id,
                    Seal.encode(Seal.accessTag(Seal.decode(share.masterKey), shareId)),
                    "remove"
                )
            }
        }
        val updated = vault.loadShares().filterNot { it.id == share.id }
        vault.saveShares(updated)
        // The open gallery is closed whichever share was removed.
        stateFlow.update {
            it.copy(
                shares = updated,
                openShare = null,
                gallery = emptyList(),
                notice = "已从这台手机的列表移除。相册里保存过的照片还在。"
            )
        }
    }

    fun revoke(share: LocalShare) {
        val session = state.value.session ?: return
        launchIo {
            // The local entry is removed only after revoke succeeds. On failure the list stays and
            // launchIo shows the error.
            api.revoke(session.token, share.id)
            val shares = vault.loadShares().filter { it.id != share.id }
            vault.saveShares(shares)
            stateFlow.update {
                it.copy(shares = shares, openShare = null, gallery = emptyList(), notice = "链接已经失效。对方相册里已经保存的照片还在。")
            }
        }
    }

    private fun showOriginal(index: Int) {
        val session = state.value.session ?: return
        val share = state.value.openShare ?: return
        val photo = state.value.gallery.getOrNull(index) ?: return
        // HEIC/HEIF originals are not decoded for display.
        if (photo.mime == "image/heic" || photo.mime == "image/heif") return
        // Runs outside launchIo: no busy flag is set, and any failure is swallowed by runCatching
        // without a status message.
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                val bytes = original(session, share, photo)
                val hash = Seal.fingerprint(bytes)
                val next = state.value.gallery.toMutableList()
                // The gallery may have been replaced while the original was downloading. An index
                // that no longer holds this photo is dropped rather than written into another share.
                if (next.getOrNull(index)?.id != photo.id) return@runCatching
                // The decrypted original replaces the thumbnail preview, and its hash is filled in
                // so that photo cards can be looked up.
                next[index] = next[index].copy(sha256 = hash, preview = bytes)
                val cards = refreshCards(session.token, next)
                stateFlow.update { it.copy(gallery = next, cards = cards) }
            }
        }
    }

    private fun savePhotos(indexes: List<Int>, alsoFollow: Boolean = false) {
        val session = state.value.session ?: return
        val share = state.value.openShare ?: return
        launchIo {
            stateFlow.update { it.copy(notice = "正在保存到相册") }
            val context = getApplication<Application>()
            val files = mutableListOf<Pair<String, ByteArray>>()
            val claims = JSONArray()
            // Indexes refer to this copy of the gallery. An index that no longer exists throws,
            // and launchIo shows the error.
            val next = state.value.gallery.toMutableList()
            for (index in indexes) {
                val photo = next[index]
                val bytes = original(session, share, photo)
                val hash = Seal.fingerprint(bytes)
                // The hash is recomputed from the decrypted bytes, so photos that had no sha256 in
                // the manifest get one.
                next[index] = photo.copy(sha256 = hash)
                files += photo.name to bytes
                claims.put(JSONObject().put("sha256", hash).put("kind", "saved"))
            }
            // Photos are written to the device gallery before the server hears of it, so a failed
            // event or claim never undoes a save.
            saveToGallery(context, files)
            val shareId = Seal.decode(share.id)
            val accessTag = Seal.encode(Seal.accessTag(Seal.decode(share.masterKey), shareId))
            runCatching { api.event(session.token, share.id, accessTag, "save") }
            runCatching { api.claim(session.token, share.id, accessTag, claims) }
            val cards = refreshCards(session.token, next)
            var finalShare = share
            var shares = vault.loadShares()
            var message = "已经存进相册，并写进照片身份证。"
            // The share is stored as auto-saving only after the follow request succeeds.
            if (alsoFollow && runCatching { api.follow(session.token, share.id, accessTag, true) }.isSuccess) {
                // Every current photo id is marked as saved, so absorbNew later saves only photos
                // added after this point.
                finalShare = share.copy(autoSave = true, savedIDs = next.map { it.id })
                shares = shares.map { if (it.id == finalShare.id) finalShare else it }
                vault.saveShares(shares)
                message = "已经存进相册。以后这条链接再增加照片，打开时会自动保存。"
            }
            stateFlow.update {
                it.copy(gallery = next, cards = cards, openShare = finalShare, shares = shares, notice = message, status = "")
            }
        }
    }

    // Saves photos that appeared since the last visit when the share is followed.
    private fun absorbNew(session: Session, share: LocalShare, photos: List<GalleryPhoto>) {
        // Works only for shares with autoSave on. savedIDs lists photos already saved, and every
        // other photo id counts as new.
        if (!share.autoSave) return
        val known = share.savedIDs.toSet()
        val fresh = photos.filter { it.id !in known }
        if (fresh.isEmpty()) return
        val files = mutableListOf<Pair<String, ByteArray>>()
        val claims = JSONArray()
        for (photo in fresh) {
            val bytes = original(session, share, photo)
            // A non-empty hash from the manifest is reused; otherwise the hash is taken over the
            // downloaded bytes.
            val hash = photo.sha256?.takeIf(String::isNotEmpty) ?: Seal.fingerprint(bytes)
            files += photo.name to bytes
            claims.put(JSONObject().put("sha256", hash).put("kind", "saved"))
        }
        saveToGallery(getApplication(), files)
        val shareId = Seal.decode(share.id)
        val accessTag = Seal.encode(Seal.accessTag(Seal.decode(share.masterKey), shareId))
        runCatching { api.event(session.token, share.id, accessTag, "save") }
        runCatching { api.claim(session.token, share.id, accessTag, claims) }
        // New ids are appended to savedIDs, so reopening the share does not save the same photos
        // again.
        val updated = share.copy(savedIDs = share.savedIDs + fresh.map(GalleryPhoto::id))
        val shares = vault.loadShares().map { if (it.id == updated.id) updated else it }
        vault.saveShares(shares)
        stateFlow.update {
            it.copy(
                shares = shares,
                openShare = if (it.openShare?.id == updated.id) updated else it.openShare,
                notice = "新的 ${fresh.size} 张已经自动存进相册。",
                status = ""
            )
        }
    }

    /**
     * Rebuilds the access tag and file key from the share on every call. It downloads the
     * ciphertext by object id and decrypts it with the photo's nonce and the aad of (share id,
     * photo id), matching upload.
     */
    private fun original(session: Session, share: LocalShare, photo: GalleryPhoto): ByteArray {
        val id = Seal.decode(share.id)
        val master = Seal.decode(share.masterKey)
        val accessTag = Seal.encode(Seal.accessTag(master, id))
        val key = Seal.derive(master, id, Seal.INFO_FILE)
        val encrypted = api.download(api.objectUrl(session.token, share.id, photo.id, accessTag))
        return Seal.decrypt(key, Seal.decode(photo.nonce), Seal.aad(id, Seal.decode(photo.id)), encrypted)
    }

    private fun refreshCards(token: String, photos: List<GalleryPhoto>): Map<String, Api.PhotoCard> {
        val hashes = photos.mapNotNull(GalleryPhoto::sha256).distinct()
        // With no known hashes the cards are cleared without a request.
        if (hashes.isEmpty()) return emptyMap()
        // A failed lookup keeps the cards already in state instead of clearing them.
        return runCatching { api.photoCards(token, hashes).associateBy { it.id } }.getOrElse { state.value.cards }
    }

    private fun storeAccount(account: Api.Account): Session {
        val user = account.user
        // The server's user fields form the session. An empty deviceId from the server falls back
        // to this device's id from the vault.
        val session = Session(
            token = account.token,
            displayName = user.displayName,
            bio = user.bio,
            city = user.city,
            contact = user.contact,
            appleLinked = user.appleLinked,
            deviceId = user.deviceId.ifEmpty { vault.deviceId() }
        )
        // The session is saved before it is returned, so register and restoreSession both leave it
        // in the vault.
        vault.saveSession(session)
        return session
    }

    /**
     * plaintextBytes is the size before encryption and ciphertextBytes the size actually uploaded;
     * the two differ for every encrypted blob.
     */
    private fun objectPayload(id: String, kind: String, plainBytes: Int, ciphertextBytes: Int): JSONObject =
        JSONObject()
            .put("id", id)
            .put("kind", kind)
            .put("plaintextBytes", plainBytes)
            .put("ciphertextBytes", ciphertextBytes)

    // Runs the block on the IO dispatcher, marking the UI busy and showing any error as status.
    private fun launchIo(block: suspend () -> Unit) = viewModelScope.launch {
        // Any earlier error is cleared when a new action starts.
        stateFlow.update { it.copy(busy = true, status = "") }
        try {
            // block runs on the IO dispatcher, while the state updates around it run in
            // viewModelScope's own context.
            withContext(Dispatchers.IO) { block() }
        } catch (error: Exception) {
            // Messages containing non-ASCII text are already user-facing and shown as they are.
            stateFlow.update { it.copy(status = if (error is ApiException) apiMessage(error) else error.message?.takeIf { text -> text.any { ch -> ch.code > 127 } } ?: apiMessage(error)) }
        } finally {
            // busy is reset even when block throws, so an error never leaves the UI stuck in the
            // busy state.
            stateFlow.update { it.copy(busy = false) }
        }
    }

    /**
     * Runs block directly in the caller's coroutine, without the busy flag, status handling or a
     * dispatcher switch that launchIo adds.
     */
    internal suspend fun runIo(block: suspend () -> Unit) {
        block()
    }
}
