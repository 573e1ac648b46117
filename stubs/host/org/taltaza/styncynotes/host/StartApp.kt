// The start: Android's host here is Robolectric, so this runner launches MainActivity under it as a
// user starts the app, prints the texts that the screen shows and writes a screenshot of every
// window to target/screen.png. With -Dnotes=FILE it then plays the document picker and picks FILE.
package org.taltaza.styncynotes.host

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.WindowManagerGlobal
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.taltaza.styncynotes.MainActivity

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h914dp") // a phone-sized screen
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        settle()
        System.getProperty("notes")?.takeIf { it.isNotBlank() }?.let { notes ->
            compose.onNodeWithText("Choose notes file").performClick()
            compose.waitForIdle()
            scenario.onActivity { HostDocumentsProvider.answerPicker(it, File(notes).absoluteFile) }
            settle()
        }
        println("== The screen shows:")
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { printTexts(it) }
        val png = File("target/screen.png")
        scenario.onActivity { activity ->
            val decor = activity.window.decorView
            val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            val windows = WindowManagerGlobal.getInstance()
            // Dialogs are windows of their own, drawn centred over the activity as Android shows them.
            for (name in windows.viewRootNames) {
                val root = windows.getRootView(name)
                canvas.save()
                canvas.translate((decor.width - root.width) / 2f, (decor.height - root.height) / 2f)
                root.draw(canvas)
                canvas.restore()
            }
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("== Screenshot: ${png.absolutePath}")
    }

    /** Lets the settings, the file and the poll (real threads) catch up, a second at a time. */
    private fun settle() {
        repeat(3) {
            Thread.sleep(1000)
            compose.mainClock.advanceTimeBy(1000)
            compose.waitForIdle()
        }
    }

    private fun printTexts(node: SemanticsNode) {
        val config = node.config
        config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
        config.getOrNull(SemanticsProperties.EditableText)?.let { println("[${it.text}]") }
        config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { println("($it)") }
        node.children.forEach { printTexts(it) }
    }
}
