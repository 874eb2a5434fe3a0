package com.garvetro.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Start, register, profile, people, and how failures show. */
@RunWith(RobolectricTestRunner::class)
class StartTest : Phone() {
    @Test
    fun startBringsBackTheSessionAndSharesElseResumesByDeviceId() {
        assertTrue(shows("登记"))
        register("Ada")
        share(1, "春天")
        share(1, "夏天")
        restart()
        assertTrue(shows("Ada · 已绑定 Apple") && shows("春天") && shows("夏天"))
        model.vault.saveSession(null)
        restart()
        assertEquals("Ada", state().session?.displayName)
        assertFalse(shows("登记"))
    }

    @Test
    fun registerRefusesAnEmptyNameThenSignsIn() {
        type("draftName", "  ")
        click("登记")
        waitFor("先写一个名称。")
        assertEquals(null, state().session)
        register("Ada")
        assertTrue(shows("Ada · 已绑定 Apple"))
    }

    @Test
    fun profileIsSavedAndKept() {
        register("Ada")
        type("bio", "喜欢拍海")
        type("city", "杭州")
        type("contact", "ada@example.com")
        click("保存资料")
        waitFor("资料已保存")
        restart()
        assertEquals(listOf("喜欢拍海", "杭州", "ada@example.com"), state().let { listOf(it.bio, it.city, it.contact) })
    }

    @Test
    fun findPeopleByCityOrContactAndAnEmptyQueryClears() {
        val api = Api()
        for ((name, contact) in listOf("Bob" to "bob@example.com", "Cai" to "cai@example.com")) {
            val account = api.register("phone-of-$name-0000000", name)
            api.saveProfile(account.token, name, "$name 的简介", "杭州", contact)
        }
        register("Ada")
        type("query", "杭州")
        click("搜索")
        waitFor("Cai · 杭州")
        assertTrue(shows("Bob · 杭州") && shows("Bob 的简介") && shows("bob@example.com") && shows("分享 0 张 · 保存 0 张"))
        type("query", "CAI@")
        click("搜索")
        rule.waitUntil(10_000) { state().people.map { it.displayName } == listOf("Cai") }
        type("query", "")
        click("搜索")
        rule.waitUntil(10_000) { state().people.isEmpty() }
        assertFalse(shows("Cai · 杭州"))
    }

    @Test
    fun failuresShowTheirTextAndClearBusy() {
        Api().register("phone-of-Bob-0000000", "Bob")
        type("draftName", "Bob")
        click("登记")
        waitFor("这个名称已经有人用了，换一个。")
        server.close()
        type("draftName", "Cy")
        click("登记")
        waitFor("没有完成，可以再试一次。")
        assertEquals(null, state().session)
    }
}
