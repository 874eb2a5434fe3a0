/*
 * Provides the cryptographic pieces of a share link and the link format itself. A 32-byte master
 * key and a 16-byte shareId feed derive, which yields separate AES keys for the file and manifest
 * labels, and accessTag, which yields an HMAC value. A derived key, a 12-byte nonce and the AAD
 * from aad go to encrypt, and the same three values must be given to decrypt. Binary values are
 * carried as canonical unpadded base64url, and parseShareUrl reads back the id and key that
 * makeShareUrl writes.
 */
package com.garvetro.seal

import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.Mac
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** 加盖：纯加密运算。不打印/记录主密钥。 */
object Seal {
    // HKDF 的 info/domain 常量（协议定死）。
    const val INFO_FILE = "garvetro-file-v1"
    /**
     * Differs from INFO_FILE, so the same master and shareId give two unrelated keys.
     */
    const val INFO_MANIFEST = "garvetro-manifest-v1"
    private const val ACCESS_PREFIX = "garvetro-access-v1"

    /** 密码学安全的随机字节。 */
    fun random(count: Int): ByteArray {
        val out = ByteArray(count)
        // A new SecureRandom is created on every call, and nothing is shared between calls.
        SecureRandom().nextBytes(out)
        return out
    }

    /** base64url(RFC 4648 §5)、无 `=` padding。 */
    fun encode(data: ByteArray): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(data)

    /** 解码 unpadded base64url；非法字符抛错。 */
    fun decode(value: String): ByteArray {
        val rem = value.length % 4
        // Restores the stripped padding. For a length of 6, rem is 2, so two "=" are added; for
        // rem 0, (4-0)%4 adds none.
        val padded = value + "=".repeat((4 - rem) % 4)
        val data = Base64.getUrlDecoder().decode(padded)
        // 规范性：round-trip 校验，拒绝带 padding、尾部非零填充位等非规范编码。
        if (encode(data) != value) throw SealException("")
        return data
    }

    /** HKDF-SHA256（salt = shareId，info = 给定 label）→ 32 字节子密钥。 */
    @Throws(SealException::class, InvalidKeyException::class, NoSuchAlgorithmException::class)
    fun derive(master: ByteArray, shareId: ByteArray, info: String): ByteArray {
        if (master.size != 32 || shareId.size != 16) throw SealException("密钥长度不对")
        // The label is hashed as UTF-8 bytes; hkdf uses shareId as the salt.
        return hkdf(master, shareId, info.toByteArray(Charsets.UTF_8), 32)
    }

    /** accessTag = HMAC-SHA256(master, "garvetro-access-v1" || shareId)。 */
    fun accessTag(master: ByteArray, shareId: ByteArray): ByteArray {
        if (master.size != 32 || shareId.size != 16) throw SealException("密钥长度不对")
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(master, "HmacSHA256"))
        // The prefix has a fixed length, so prefix plus shareId concatenate without ambiguity.
        mac.update(ACCESS_PREFIX.toByteArray(Charsets.UTF_8))
        mac.update(shareId)
        return mac.doFinal()
    }

    /** AAD = shareId || objectId。 */
    @Throws(SealException::class)
    fun aad(shareId: ByteArray, objectId: ByteArray): ByteArray {
        if (shareId.size != 16 || objectId.size != 16) throw SealException("标识长度不对")
        // Gives 32 bytes; decrypt fails unless it gets the same bytes that encrypt got.
        return shareId + objectId
    }

    // —— AES-256-GCM ——

    @Throws(
        SealException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    fun encrypt(key: ByteArray, nonce: ByteArray, aad: ByteArray, plain: ByteArray): ByteArray {
        // The AAD is not length-checked here; aad() enforces its shape.
        if (key.size != 32 || nonce.size != 12) throw SealException("加密参数长度不对")
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        cipher.updateAAD(aad)
        // The output is plain.size + 16 bytes, so 10 bytes of plaintext give 26.
        return cipher.doFinal(plain) // 密文 || tag16
    }

    @Throws(
        SealException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    fun decrypt(key: ByteArray, nonce: ByteArray, aad: ByteArray, ciphertext: ByteArray): ByteArray {
        // Anything shorter than 16 bytes cannot hold the GCM tag.
        if (key.size != 32 || nonce.size != 12 || ciphertext.size < 16) throw SealException("解密参数长度不对")
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        cipher.updateAAD(aad)
        // A wrong key, nonce or AAD, or altered bytes, makes doFinal throw instead of returning
        // data.
        return cipher.doFinal(ciphertext)
    }

    /** base64url-unpadded(SHA-256(data))。 */
    @Throws(NoSuchAlgorithmException::class)
    fun fingerprint(data: ByteArray): String =
        encode(MessageDigest.getInstance("SHA-256").digest(data))

    // ====== 内部：HKDF-SHA256（单块展开）手写。 ======

    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
    private fun hkdf(ikm: ByteArray, salt: ByteArray, info: ByteArray, length: Int): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        // Extract：PRK = HMAC(salt, ikm)
        mac.init(SecretKeySpec(salt, "HmacSHA256"))
        // The PRK is always 32 bytes, the HMAC-SHA256 output size.
        val prk = mac.doFinal(ikm)
        // Expand：n=1 → HMAC(PRK, info || 0x01)
        mac.init(SecretKeySpec(prk, "HmacSHA256"))
        mac.update(info)
        mac.update(0x01.toByte())
        // derive asks for 32 bytes, which one expand block fully supplies.
        return mac.doFinal().copyOf(length)
    }
}

/**
 * 把「图」链接解析成 (id, 主密钥)。
 * 不符合的链接返回 null。
 */
fun parseShareUrl(text: String): ShareLink? {
    val t = text.trim()
    val hash = t.indexOf('#')
    if (hash < 0) return null
    // Everything after the first '#' is the fragment.
    val base = t.substring(0, hash)

    // 主密钥在片段（fragment）里。
    val masterKey = t.substring(hash + 1).split('&').firstNotNullOfOrNull { p ->
        val kv = p.split('=', limit = 2)
        // The first "k" with a nonempty value wins, so "#a=1&k=X&k=Y" gives "X". The value is kept
        // as text, not decoded.
        if (kv.size == 2 && kv[0] == "k" && kv[1].isNotEmpty()) kv[1] else null
    } ?: return null

    // 校验主机；主机名不分大小写，path 保持不动。
    val noScheme = base.substringAfter("://", missingDelimiterValue = "")
    // Text without "://" is not a link.
    if (noScheme.isEmpty()) return null
    val host = noScheme.substringBefore('/').substringBefore(':').lowercase()
    if (host != "pics.example" && host.isNotEmpty()) return null

    val path = noScheme.substringAfter('/', missingDelimiterValue = "")
    // Empty segments are dropped, so "/s//abc/" becomes ["s", "abc"].
    val segments = path.split('/').filter { it.isNotEmpty() }
    // The path must be exactly "s" followed by one id segment.
    if (segments.size != 2 || segments[0] != "s") return null
    return ShareLink(segments[1], masterKey)
}

/** 拼出规范链接（加盖后给人的）：id 在路径里，主密钥在井号后的 k= 里。 */
fun makeShareUrl(id: String, masterKey: String): String = "https://pics.example/s/$id#k=$masterKey"
