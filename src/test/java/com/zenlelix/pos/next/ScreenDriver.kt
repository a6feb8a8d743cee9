package com.zenlelix.pos.next

import android.os.Looper
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer

/** Reads the Compose semantics tree of every window (dialogs included) and acts on it. */
class ScreenDriver {
    private val roots = mutableListOf<ViewRootForTest>()
    val activity: ActivityController<MainActivity>

    init {
        ViewRootForTest.onViewCreatedCallback = { roots += it }
        // Frames come only as the clock moves, so endless animations don't keep the looper busy.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        open += this
    }

    companion object {
        private val open = mutableListOf<ScreenDriver>()

        /**
         * Ends every screen of the test and lets Compose's main dispatcher run dry: work it still
         * holds when Robolectric clears the main looper would block it in the next test. Calls
         * still under way come back to it only as they end, so the looper runs for two seconds of
         * real time, not of its own clock.
         */
        fun closeAll() {
            open.forEach { it.activity.pause().stop().destroy() }
            open.clear()
            val end = System.currentTimeMillis() + 2_000
            while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(20) }
        }
    }

    private fun nodes(): List<SemanticsNode> = roots.filter { it.view.isAttachedToWindow }
        .flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }

    private fun SemanticsNode.texts(): List<String> =
        (config.getOrNull(SemanticsProperties.Text).orEmpty() +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText))).map(AnnotatedString::text) +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    fun texts(): List<String> = nodes().flatMap { it.texts() }

    fun has(text: String): Boolean = texts().any { text in it }

    /** The top edge, in its window, of the node that shows [text]. */
    fun top(text: String): Float = node(text) { true }.boundsInWindow.top

    /** Scrolls each lazy list back to its first row, as a swipe down would. */
    fun scrollToTop(): ScreenDriver {
        nodes().filter { SemanticsActions.ScrollToIndex in it.config }.forEach { it.config[SemanticsActions.ScrollToIndex].action!!.invoke(0) }
        idle()
        return this
    }

    /** Runs the main looper, letting background calls finish, until [text] shows. */
    fun waitFor(text: String): ScreenDriver = waitUntil("'$text' on screen") { has(text) }

    fun waitForGone(text: String): ScreenDriver = waitUntil("'$text' gone") { !has(text) }

    private fun waitUntil(what: String, condition: () -> Boolean): ScreenDriver {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            if (System.currentTimeMillis() > end) fail("not $what: ${texts()}")
            idle(50)
            Thread.sleep(20)
        }
        return this
    }

    /** Runs the main looper, then lays the windows out, which lazy lists need to show late rows. */
    fun idle(millis: Long = 300) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        roots.filter { it.view.isAttachedToWindow }.forEach { it.measureAndLayoutForTest() }
    }

    private fun node(text: String, action: (SemanticsNode) -> Boolean): SemanticsNode =
        nodes().lastOrNull { node -> action(node) && node.texts().any { it == text } }
            ?: nodes().lastOrNull { node -> action(node) && node.texts().any { text in it } }
            ?: fail("no node '$text' on screen: ${texts()}") as Nothing

    fun click(text: String): ScreenDriver {
        node(text) { SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
        return this
    }

    /** Types into the text field whose label, placeholder or text holds [field]. */
    fun type(field: String, value: String): ScreenDriver {
        node(field) { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText]
            .action!!.invoke(AnnotatedString(value))
        idle()
        return this
    }
}
