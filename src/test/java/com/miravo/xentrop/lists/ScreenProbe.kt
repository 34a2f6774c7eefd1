package com.miravo.xentrop.lists

import android.os.Looper
import java.time.Duration
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/**
 * Reads and drives the composed screens (activity and dialog windows) through their semantics,
 * on Robolectric's main looper. The compose test rule needs Espresso's hamcrest, which the test
 * class path lacks, so this walks the roots that Compose itself reports.
 */
class ScreenProbe {
    private val roots = linkedSetOf<ViewRootForTest>()

    init {
        ViewRootForTest.onViewCreatedCallback = { roots += it }
        // Frames come only as the clock moves (see idle), so an endless animation such as the
        // scanner's sweep cannot keep the looper busy forever.
        ShadowChoreographer.setPaused(true)
    }

    fun close() {
        ViewRootForTest.onViewCreatedCallback = null
    }

    /**
     * Runs what is due on the main looper and lets its clock move on a little (animations, delays).
     * State written outside composition is announced first, as Compose's own test rule does: the
     * process-wide announcer runs on the first test's looper tasks, which Robolectric drops after it.
     */
    fun idle() {
        Snapshot.sendApplyNotifications()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    }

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

    /** Every text shown, in tree order. */
    fun texts(): List<String> = nodes().flatMap { it.texts() }

    /** Whether some node shows exactly [text], or contains it when [substring]. */
    fun has(text: String, substring: Boolean = false): Boolean =
        texts().any { if (substring) it.contains(text) else it == text }

    fun find(text: String): SemanticsNode =
        nodes().firstOrNull { n -> text in n.texts() }
            ?: fail("no node shows \"$text\"; shown: ${texts()}") as Nothing

    private fun SemanticsNode.clickable(): SemanticsNode? {
        var node: SemanticsNode? = this
        while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
        return node
    }

    /** The texts of the clickable row that shows [text], e.g. a list item's name, preview and count. */
    fun rowTexts(text: String): List<String> {
        val row = nodes().firstOrNull { text in it.texts() }?.clickable() ?: return emptyList()
        val out = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            out += node.texts()
            node.children.forEach(::walk)
        }
        walk(row)
        return out
    }

    /** Clicks the nearest clickable node holding [text] (the node itself or an ancestor). */
    fun click(text: String) {
        (find(text).clickable() ?: fail("nothing clickable holds \"$text\"") as Nothing)
            .config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Types into the [index]th text field shown. */
    fun type(index: Int, value: String) {
        fun fields() = nodes().filter { it.config.getOrNull(SemanticsActions.SetText) != null }
        waitUntil("text field $index") { fields().size > index }
        fields()[index]
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }

    /** Runs the main looper until [condition] holds, letting IO threads and the database work. */
    fun waitUntil(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what; shown: ${texts()}")
            Thread.sleep(20)
        }
    }
}
