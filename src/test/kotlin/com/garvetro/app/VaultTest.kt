package com.garvetro.app

import android.content.SharedPreferences
import androidx.test.core.app.ApplicationProvider
import com.garvetro.stubs.FakeAndroidKeyStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VaultTest {
    private lateinit var vault: Vault
    private lateinit var prefs: SharedPreferences

    @Before
    fun open() {
        FakeAndroidKeyStore.install()
        vault = Vault(ApplicationProvider.getApplicationContext())
        prefs = Vault::class.java.getDeclaredField("prefs").apply { isAccessible = true }.get(vault) as SharedPreferences
    }

    @Test
    fun aValidDeviceIdIsKeptAndAnInvalidOneReplaced() {
        val first = vault.deviceId()
        assertEquals(first, vault.deviceId())
        prefs.edit().putString("device", "phone_of-Ada-2024").commit()
        assertEquals("phone_of-Ada-2024", vault.deviceId())
        prefs.edit().putString("device", "short").commit()
        val replaced = vault.deviceId()
        assertNotEquals("short", replaced)
        assertEquals(36, replaced.length)
    }

    @Test
    fun sessionAndSharesRoundTripAndAMalformedListGivesNone() {
        val session = Session("t", "Ada", "bio", "杭州", "ada@example.com", true, "device-0000000000")
        vault.saveSession(session)
        assertEquals(session, vault.loadSession())
        vault.saveSession(session.copy(displayName = ""))
        assertNull(vault.loadSession())
        val shares = listOf(
            LocalShare("a", "ka", "春天", "sent", 3, 1L, autoSave = true, savedIDs = listOf("x", "y")),
            LocalShare("b", "kb", "收到的照片", "received", 0, 2L)
        )
        vault.saveShares(shares)
        assertEquals(shares, vault.loadShares())
        prefs.edit().putString("shares", """[{"id":"a","masterKey":"k"},{"title":"no id"}]""").commit()
        assertEquals(emptyList<LocalShare>(), vault.loadShares())
    }
}
