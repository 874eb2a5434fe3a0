package com.garvetro.seal

import javax.crypto.AEADBadTagException
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class SealTest {
    private val master = ByteArray(32) { it.toByte() }
    private val shareId = ByteArray(16) { (100 + it).toByte() }

    private fun hmac(key: ByteArray, vararg parts: ByteArray) =
        Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(key, "HmacSHA256")); parts.forEach(::update); doFinal() }

    @Test
    fun deriveAndAccessTagFollowTheProtocol() {
        val prk = hmac(shareId, master)
        assertArrayEquals(hmac(prk, "garvetro-file-v1".toByteArray(), byteArrayOf(1)), Seal.derive(master, shareId, Seal.INFO_FILE))
        assertArrayEquals(hmac(master, "garvetro-access-v1".toByteArray(), shareId), Seal.accessTag(master, shareId))
        assertThrows(SealException::class.java) { Seal.derive(master.copyOf(31), shareId, Seal.INFO_FILE) }
        assertThrows(SealException::class.java) { Seal.accessTag(master, shareId.copyOf(15)) }
    }

    @Test
    fun decryptNeedsTheSameAadAndRightLengths() {
        val key = Seal.derive(master, shareId, Seal.INFO_FILE)
        val nonce = ByteArray(12) { 7 }
        val objectId = ByteArray(16) { 9 }
        val sealed = Seal.encrypt(key, nonce, Seal.aad(shareId, objectId), "照片".toByteArray())
        assertEquals("照片", String(Seal.decrypt(key, nonce, Seal.aad(shareId, objectId), sealed)))
        assertThrows(AEADBadTagException::class.java) { Seal.decrypt(key, nonce, Seal.aad(objectId, shareId), sealed) }
        assertThrows(SealException::class.java) { Seal.decrypt(key, nonce.copyOf(11), Seal.aad(shareId, objectId), sealed) }
        assertThrows(SealException::class.java) { Seal.decrypt(key, nonce, Seal.aad(shareId, objectId), sealed.copyOf(15)) }
        assertThrows(SealException::class.java) { Seal.aad(shareId, objectId.copyOf(8)) }
    }

    @Test
    fun decodeRefusesNonCanonicalText() {
        val bytes = byteArrayOf(-5, -1, 0, 62)
        assertArrayEquals(bytes, Seal.decode(Seal.encode(bytes)))
        assertThrows(SealException::class.java) { Seal.decode(Seal.encode(bytes) + "==") }
        assertThrows(SealException::class.java) { Seal.decode("AB") }
        assertThrows(IllegalArgumentException::class.java) { Seal.decode("a+b/") }
    }

    @Test
    fun shareLinksRoundTripAndOthersAreRefused() {
        val link = makeShareUrl("AAAAAAAAAAAAAAAAAAAAAA", "secret_key-1")
        assertEquals("https://pics.example/s/AAAAAAAAAAAAAAAAAAAAAA#k=secret_key-1", link)
        assertEquals(ShareLink("AAAAAAAAAAAAAAAAAAAAAA", "secret_key-1"), parseShareUrl(" $link "))
        assertEquals(ShareLink("id", "key"), parseShareUrl("https://PICS.example/s/id#v=2&k=key"))
        assertNull(parseShareUrl(link.substringBefore('#')))
        assertNull(parseShareUrl("https://pics.example/s/id#k="))
        assertNull(parseShareUrl("https://photos.example/s/id#k=key"))
        assertNull(parseShareUrl("https://pics.example/x/id#k=key"))
        assertNull(parseShareUrl("https://pics.example/s/id/more#k=key"))
    }
}
