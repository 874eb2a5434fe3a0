/*
 * The app's start on this machine, standing in for a phone: Robolectric hosts the real MainActivity
 * against PhotoShareServer, with the Keystore stand-in installed, prints what the first screen
 * shows and stops. Run by `mvn -q test-compile exec:exec@run` (see README.md).
 */
package com.garvetro.stubs

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import com.garvetro.app.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Start {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun start() {
        PhotoShareServer().use { server ->
            System.setProperty("garvetro.api", server.url)
            FakeAndroidKeyStore.install()
            ActivityScenario.launch(MainActivity::class.java).use {
                rule.waitUntil(10_000) { rule.onAllNodesWithText("登记").fetchSemanticsNodes().isNotEmpty() }
                println("== GarveTro, first screen (server ${server.url})")
                show(rule.onRoot().fetchSemanticsNode())
            }
        }
    }

    private fun show(node: SemanticsNode) {
        val texts = node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text }
        val kind = when {
            node.config.getOrNull(SemanticsProperties.Role) == Role.Button -> "[button] "
            node.config.getOrNull(SemanticsProperties.EditableText) != null -> "[field] "
            else -> ""
        }
        if (texts != null) println(kind + texts)
        node.children.forEach(::show)
    }
}
