package com.belnoro.wallpaper

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.belnoro.wallpaper.stubs.WallpaperApiServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start, not a test: `mvn -B -q test -Dtest=AppLauncher` opens the launcher screen of the
 * manifest in Robolectric, as a tap on the app's icon would, with the API stand-in running. It
 * prints the texts on the screen and saves a screenshot to target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        WallpaperApiServer().use { api ->
            app.getSharedPreferences("wallpaper_config", Context.MODE_PRIVATE).edit()
                .putString("apiBaseUrl", api.baseUrl).commit()
            println("API stand-in: ${api.baseUrl}")

            val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            val screenClass = Class.forName(launch.component!!.className).asSubclass(Activity::class.java)
            val screen = Robolectric.buildActivity(screenClass, launch).setup().get()
            val root = screen.window.decorView
            printTexts(root)

            val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(shot))
            File("target/screen.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: target/screen.png")
        }
    }

    private fun printTexts(view: View) {
        when (view) {
            is EditText -> println("[${view.text.ifEmpty { view.hint }}]")
            is TextView -> println(view.text)
            is Spinner -> println("<${view.selectedItem}>")
            is ViewGroup -> for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
        }
    }
}
