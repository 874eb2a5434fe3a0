package com.garvetro.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShareJobsTest : Phone() {
    @Test
    fun createShareSealsUploadsAndShowsTheLink() {
        register("Ada")
        val link = share(3, "海边")
        assertTrue(link, link.matches(Regex("https://pics\\.example/s/[A-Za-z0-9_-]{22}#k=[A-Za-z0-9_-]{43}")))
        assertTrue(shows(link))
        assertTrue(shows("发出的 · 3 张"))
    }
}
