package com.garvetro.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** View, save, auto-save, a share's activity and the photo cards. */
@RunWith(RobolectricTestRunner::class)
class GalleryTest : Phone() {
    /** Ada shares two photos and Bea saves them all on her phone; gives back Ada's phone. */
    private fun adaSharesBeaSavesAll(): Map<String, *> {
        register("Ada")
        val link = share(2, "合影")
        val ada = switchPhone()
        register("Bea")
        type("link", link)
        click("打开链接")
        waitFor("2 张照片")
        click("全部保存")
        waitFor("已经存进相册。以后")
        return ada
    }

    /** Goes back to a phone and opens its first share, until the screen shows [done]; gives the phone left. */
    private fun reopen(saved: Map<String, *>, done: String = "2 张照片"): Map<String, *> {
        val left = switchPhone(saved)
        click("打开")
        waitFor(done)
        return left
    }

    @Test
    fun viewOriginalsOneByOneThenCloseTheGallery() {
        register("Ada")
        share(3, "三张")
        click("打开")
        waitFor("3 张照片")
        val uploaded = state().gallery[0].sha256
        tapPhoto(0)
        rule.waitUntil(10_000) { state().gallery[0].let { it.preview?.size == it.byteCount } }
        assertEquals(uploaded, state().gallery[0].sha256)
        assertTrue(shows("p0.jpg"))
        click("下一张")
        rule.waitUntil(10_000) { shows("p1.jpg") }
        click("上一张")
        click("上一张")
        rule.waitUntil(10_000) { shows("p2.jpg") }
        click("返回")
        assertEquals(3, photosShown())
        click("关闭")
        rule.waitUntil(10_000) { state().openShare == null && photosShown() == 0 }
    }

    @Test
    fun saveTheShownPhotoThenAllOfThem() {
        register("Ada")
        share(3, "存")
        click("打开")
        waitFor("3 张照片")
        tapPhoto(1)
        click("保存这张")
        waitFor("已经存进相册，并写进照片身份证。")
        assertEquals(2, album().count { it == state().gallery[1].sha256 })
        click("返回")
        click("全部保存")
        waitFor("已经存进相册。以后")
        assertEquals(7, album().size)
        assertTrue(state().openShare!!.autoSave)
    }

    @Test
    fun autoSaveSavesOnlyThePhotosAddedSince() {
        val ada = adaSharesBeaSavesAll()
        click("自动保存")
        waitFor("自动保存已经关闭。")
        click("自动保存")
        waitFor("打开时会自动保存到相册。")
        val bea = reopen(ada)
        pick("添加照片", photos(1))
        waitFor("已经加进原来的链接")
        val before = album().size
        reopen(bea, "新的 1 张已经自动存进相册。")
        assertEquals(before + 1, album().size)
    }

    @Test
    fun theSenderSeesWhoViewedSavedAndFollows() {
        reopen(adaSharesBeaSavesAll())
        val activity = state().activity!!
        assertEquals(setOf("Ada", "Bea"), activity.viewed.map { it.displayName }.toSet())
        assertEquals(listOf("Bea"), activity.downloaded.map { it.displayName })
        assertEquals(listOf("Bea"), activity.followers.map { it.displayName })
        assertTrue(shows("存到手机") && shows("Bea · web · 2 次"))
    }

    @Test
    fun photoCardsTellWhoSharedHoldsAndSavedIt() {
        reopen(adaSharesBeaSavesAll())
        tapPhoto(0)
        rule.waitUntil(10_000) { shows("保存过：Bea") }
        assertTrue(shows("分享者：Ada") && shows("持有：Ada（分享）") && shows("持有：Bea（保存），来自 Ada"))
    }
}
