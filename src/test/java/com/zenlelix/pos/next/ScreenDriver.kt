package com.zenlelix.pos.next

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import androidx.compose.runtime.Recomposer
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.platform.findViewTreeCompositionContext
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
         * holds when Robolectric clears the main looper would block it in the next test. A screen's
         * coroutines still out on a server call come back to the dispatcher when the call ends, so
         * the looper runs until each screen's recomposer has shut down, which waits for all of them.
         */
        fun closeAll() {
            val recomposers = open.flatMap { it.roots }.mapNotNull { it.view.findViewTreeCompositionContext() as? Recomposer }
            open.forEach { it.activity.pause().stop().destroy() }
            open.clear()
            val end = System.currentTimeMillis() + 60_000
            while (recomposers.any { it.currentState.value != Recomposer.State.ShutDown }) {
                if (System.currentTimeMillis() > end) fail("screens still running after they closed")
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                Thread.sleep(20)
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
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

    /** Swipes the screen's scrolling lists up, a little at a time and letting each swipe settle, until [text] shows. */
    fun scrollTo(text: String): ScreenDriver = waitUntil("'$text' after scrolling") {
        has(text).also { shown ->
            if (!shown) {
                nodes().filter { SemanticsActions.ScrollBy in it.config }.forEach { it.config[SemanticsActions.ScrollBy].action!!.invoke(0f, 300f) }
                idle(600)
            }
        }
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

    private fun find(text: String, action: (SemanticsNode) -> Boolean): SemanticsNode? =
        nodes().lastOrNull { node -> action(node) && node.texts().any { it == text } }
            ?: nodes().lastOrNull { node -> action(node) && node.texts().any { text in it } }

    private fun node(text: String, action: (SemanticsNode) -> Boolean): SemanticsNode =
        find(text, action) ?: throw AssertionError("no node '$text' on screen: ${texts()}")

    private val tappable = { node: SemanticsNode -> SemanticsActions.OnClick in node.config && SemanticsProperties.Disabled !in node.config }

    /** Whether what shows [text] takes taps now: a disabled button takes none. */
    fun takesTap(text: String): Boolean = find(text, tappable) != null

    /** Taps what shows [text] once it takes taps, as a finger would. */
    fun click(text: String): ScreenDriver {
        waitUntil("'$text' to tap") { takesTap(text) }
        node(text, tappable).config[SemanticsActions.OnClick].action!!.invoke()
        idle()
        return this
    }

    fun longClick(text: String): ScreenDriver {
        node(text) { SemanticsActions.OnLongClick in it.config }.config[SemanticsActions.OnLongClick].action!!.invoke()
        idle()
        return this
    }

    /** Flips the switch or check box on the row of what shows [text]. */
    fun toggle(text: String): ScreenDriver {
        val row = node(text) { true }.boundsInWindow
        nodes().first { SemanticsProperties.ToggleableState in it.config && it.boundsInWindow.top < row.bottom && it.boundsInWindow.bottom > row.top }
            .config[SemanticsActions.OnClick].action!!.invoke()
        idle()
        return this
    }

    /** Drags the row that shows [text] to the left, as a finger would, to show its hidden action. */
    fun swipeLeft(text: String): ScreenDriver {
        val root = roots.last { root -> root.view.isAttachedToWindow && root.semanticsOwner.getAllSemanticsNodes(true).any { node -> node.texts().any { text in it } } }
        val bounds = node(text) { true }.boundsInRoot
        val down = SystemClock.uptimeMillis()
        fun send(action: Int, x: Float) {
            root.view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, bounds.center.y, 0))
            idle(20)
        }
        send(MotionEvent.ACTION_DOWN, bounds.right - 10)
        (1..8).forEach { send(MotionEvent.ACTION_MOVE, bounds.right - 10 - it * 40) }
        send(MotionEvent.ACTION_UP, bounds.right - 330)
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
