package com.alroro.dinotv

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (./start): not a test. Builds the launcher activity named in AndroidManifest.xml inside the
 * application class the manifest names, prints its visible text and writes target/start/first-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName("com.alroro.dinotv.LoginActivity") as Class<out Activity>
        val activity = Robolectric.buildActivity(cls).setup().get()
        println("Application: ${activity.application.javaClass.name}")
        println("First screen: ${cls.simpleName}")
        val root = activity.window.decorView
        visibleText(root).forEach { println("  $it") }
        val width = root.width.takeIf { it > 0 } ?: 1080
        val height = root.height.takeIf { it > 0 } ?: 1920
        val png = File("target/start/first-screen.png").apply { parentFile.mkdirs() }
        runCatching {
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Window picture: ${png.absolutePath}")
        }.onFailure { println("No window picture: ${it.message}") }
    }

    private fun visibleText(view: View): List<String> {
        if (view.visibility != View.VISIBLE) return emptyList()
        val own = when (view) {
            is EditText -> listOfNotNull(view.text?.toString()?.ifBlank { null } ?: view.hint?.let { "[$it]" })
            is TextView -> listOfNotNull(view.text?.toString()?.ifBlank { null })
            else -> emptyList()
        }
        val children = (view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { visibleText(g.getChildAt(it)) } }
        return own + children.orEmpty()
    }
}
