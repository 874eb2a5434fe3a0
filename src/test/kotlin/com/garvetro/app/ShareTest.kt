package com.garvetro.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Create, accept, open, add to, remove and revoke shares. */
@RunWith(RobolectricTestRunner::class)
class ShareTest : Phone() {
    @Test
    fun createShareNeedsAppleAndAtMost200PhotosThenShowsTheLink() {
        System.setProperty("garvetro.apple", "")
        register("Ada")
        pick("选照片分享", photos(2))
        waitFor("先用 Apple 登录，再分享照片。")
        System.setProperty("garvetro.apple", "Ada")
        click("保存资料")
        waitFor("Ada · 已绑定 Apple")
        pick("选照片分享", List(201) { photos(1)[0] })
        waitFor("一次最多 200 张。")
        val link = share(3, "海边")
        assertTrue(link, link.matches(Regex("https://pics\\.example/s/[A-Za-z0-9_-]{22}#k=[A-Za-z0-9_-]{43}")))
        assertTrue(shows(link) && shows("海边") && shows("发出的 · 3 张"))
    }

    @Test
    fun acceptOpensAReceivedLinkAndRefusesOneWithoutItsKey() {
        register("Ada")
        val link = share(2, "春天")
        switchPhone()
        register("Bea")
        type("link", link.substringBefore('#'))
        click("打开链接")
        waitFor("这个链接里没有密钥")
        type("link", link)
        click("打开链接")
        waitFor("2 张照片")
        assertEquals(2, photosShown())
        assertTrue(shows("收到的 · 2 张"))
        assertTrue(state().gallery.all { it.preview != null })
    }

    @Test
    fun openASharedLinkFromTheList() {
        register("Ada")
        share(1, "一月")
        share(2, "二月")
        click("打开", 1)
        waitFor("1 张照片")
        assertEquals("一月", state().openShare?.title)
        click("打开", 0)
        waitFor("2 张照片")
        assertEquals(2, photosShown())
    }

    @Test
    fun addPhotosKeepsTheOldOnesAlsoAfterReopening() {
        register("Ada")
        share(3, "旅行")
        click("打开")
        waitFor("3 张照片")
        pick("添加照片", photos(2))
        waitFor("已经加进原来的链接")
        assertEquals(5, photosShown())
        click("关闭")
        click("打开")
        waitFor("5 张照片")
        assertEquals(5, photosShown())
        assertTrue(shows("发出的 · 5 张"))
    }

    @Test
    fun removeDropsTheShareFromThisPhone() {
        register("Ada")
        share(1, "留下")
        share(1, "移走")
        click("移除", 0)
        waitFor("已从这台手机的列表移除。")
        restart()
        assertEquals(listOf("留下"), state().shares.map { it.title })
    }

    @Test
    fun revokeStopsTheLinkForEveryone() {
        register("Ada")
        val link = share(2, "作废")
        click("撤销")
        waitFor("链接已经失效。")
        assertTrue(state().shares.isEmpty())
        type("link", link)
        click("打开链接")
        waitFor("这份分享已经撤销。")
        assertTrue(state().gallery.isEmpty())
    }
}
