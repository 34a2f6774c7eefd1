package com.miravo.xentrop.lists

import android.os.Looper
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/**
 * Reads and drives the composed screens (activity and dialog windows) through their semantics,
 * on Robolectric's main looper. The compose test rule needs Espresso's hamcrest, which the test
 * class path lacks, so this walks the roots that Compose itself reports.
 */
class ScreenProbe {
    private val roots = mutableListOf<ViewRootForTest>()

    init {
        ViewRootForTest.onViewCreatedCallback = { roots += it }
    }

    fun close() {
        ViewRootForTest.onViewCreatedCallback = null
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun nodes(): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(node: SemanticsNode) {
            out += node
            node.children.forEach(::walk)
        }
        roots.filter { it.view.isAttachedToWindow }
            .forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        return out
    }

    private fun SemanticsNode.texts(): List<String> =
        (config.getOrNull(SemanticsProperties.Text).orEmpty() +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText))).map(AnnotatedString::text)

    fun has(text: String): Boolean = nodes().any { n -> n.texts().any { it.contains(text) } }

    fun find(text: String): SemanticsNode =
        nodes().firstOrNull { n -> n.texts().any { it.contains(text) } }
            ?: fail("no node shows \"$text\"; shown: ${nodes().flatMap { it.texts() }}") as Nothing

    /** Clicks the nearest clickable node holding [text] (the node itself or an ancestor). */
    fun click(text: String) {
        var node: SemanticsNode? = find(text)
        while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
        (node ?: fail("nothing clickable holds \"$text\"") as Nothing)
            .config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Types into the [index]th text field shown. */
    fun type(index: Int, value: String) {
        nodes().filter { it.config.getOrNull(SemanticsActions.SetText) != null }[index]
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }

    /** Runs the main looper until [condition] holds, letting IO threads and the database work. */
    fun waitUntil(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what; shown: ${nodes().flatMap { it.texts() }}")
            Thread.sleep(20)
        }
    }
}
