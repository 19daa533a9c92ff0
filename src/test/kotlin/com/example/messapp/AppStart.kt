/*
 * The README's start command (not part of the test suite): runs the app under Robolectric as a
 * device would. It starts the server stand-in unless one already listens, launches the manifest's
 * MAIN/LAUNCHER activity with MessApp as the application, follows the screens it opens, and writes
 * what the last one shows to target/start/: screen.txt with its texts, screen.png drawn by native
 * graphics.
 */
package com.example.messapp

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.example.stubserver.StubServer
import java.io.File
import java.net.Socket
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @Test
    fun start() {
        if (runCatching { Socket("127.0.0.1", 8443).close() }.isFailure) StubServer.start()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        var activity = open(launch)
        val end = System.currentTimeMillis() + 5_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(activity).nextStartedActivity?.let { activity = open(it) }
            Thread.sleep(50)
        }
        val out = File("target/start").apply { mkdirs() }
        val texts = mutableListOf(activity.javaClass.simpleName)
        collectTexts(activity.window.decorView, texts)
        File(out, "screen.txt").writeText(texts.joinToString("\n") + "\n")
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width.coerceAtLeast(1), decor.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        File(out, "screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: ${texts.joinToString(" | ")}\nWritten: ${out.absolutePath}/screen.txt, screen.png")
    }

    @Suppress("UNCHECKED_CAST")
    private fun open(intent: android.content.Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()

    private fun collectTexts(view: View, into: MutableList<String>) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView) {
            val text = view.text?.toString().orEmpty().ifBlank { if (view is EditText) view.hint?.toString().orEmpty() else "" }
            if (text.isNotBlank()) into.add(text)
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) collectTexts(view.getChildAt(i), into)
    }
}
