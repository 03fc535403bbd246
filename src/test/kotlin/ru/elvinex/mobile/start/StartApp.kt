/*
 * Launches MainActivity through ActivityScenario, lets 1.5 s of Compose time pass, and writes the
 * screen then shown to target/start. The text dump walks the unmerged semantics tree depth-first,
 * one text per line, with editable field contents in brackets. The screenshot draws the decor view
 * into an ARGB bitmap, which needs native graphics mode.
 */
package ru.elvinex.mobile.start

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ru.elvinex.mobile.MainActivity

/**
 * Not a test: `run/start.sh` runs it to start the app under Robolectric. It launches MainActivity,
 * lets the splash pass and leaves the first screen in target/start/ (first-screen.png and .txt).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun start() {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        // 1500 ms of Compose time is enough for the splash to pass. waitForIdle then lets the next
        // screen finish composing.
        rule.mainClock.advanceTimeBy(1500)
        rule.waitForIdle()
        // Relative to the working directory of the test run.
        val out = File("target/start").apply { mkdirs() }
        val texts = mutableListOf<String>()
        fun walk(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            // Brackets mark a field's typed content apart from static texts.
            n.config.getOrNull(SemanticsProperties.EditableText)?.let { texts += "[${it.text}]" }
            n.children.forEach(::walk)
        }
        walk(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        File(out, "first-screen.txt").writeText(texts.joinToString("\n") + "\n")
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // PNG is lossless, so the quality argument has no effect.
            File(out, "first-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("First screen (target/start/first-screen.png):\n" + texts.joinToString("\n"))
    }
}
