/*
 * Robolectric tests of MainActivity. One test checks that stored preferences fill the form, that
 * an empty interval is rejected, that a save writes the spinner strings, and that
 * ACTION_UPDATE_CONFIG is sent only once the service counts as running. The other checks that each
 * command button starts WallpaperService with its action. Both tests use the real
 * "wallpaper_config" preferences and the static WallpaperService.serviceRunning flag, and the
 * @After hook clears that flag so it doesn't carry into the next test.
 */
package com.belnoro.wallpaper

import android.content.Context
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("wallpaper_config", Context.MODE_PRIVATE)

    @After
    fun resetRunningFlag() {
        WallpaperService.serviceRunning = false
    }

    /**
     * Pops the next intent recorded by startService, asserts that it targets WallpaperService, and
     * returns its action; null means no service was started since the previous pop.
     */
    private fun nextAction() = shadowOf(app).nextStartedService?.also {
        assertEquals(WallpaperService::class.java.name, it.component?.className)
    }?.action

    @Test
    fun screenShowsAndSavesSettings() {
        prefs.edit().putInt("intervalMinutes", 30).putString("wallpaperType", "lock")
            .putString("mode", "todayHotTablet").putString("token", "abc").commit()
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val interval = screen.findViewById<EditText>(R.id.interval_input)
        val type = screen.findViewById<Spinner>(R.id.type_spinner)
        assertEquals("服务状态：已停止", screen.findViewById<TextView>(R.id.status_text).text.toString())
        assertEquals("30", interval.text.toString())
        // "lock" sits at position 2 of wallpaper_type_values and "todayHotTablet" at position 4 of
        // mode_values, so these asserts depend on the order of those resource arrays.
        assertEquals(2, type.selectedItemPosition)
        assertEquals(4, screen.findViewById<Spinner>(R.id.mode_spinner).selectedItemPosition)
        assertEquals("abc", screen.findViewById<EditText>(R.id.token_input).text.toString())

        // Empty text parses to 0 and is rejected, so the stored interval stays at 30.
        interval.setText("")
        screen.findViewById<Button>(R.id.save_button).performClick()
        assertEquals("更换间隔必须大于0分钟", ShadowToast.getTextOfLatestToast())
        assertEquals(30, prefs.getInt("intervalMinutes", 0))

        interval.setText("15")
        type.setSelection(1)
        screen.findViewById<Button>(R.id.save_button).performClick()
        assertEquals(15, prefs.getInt("intervalMinutes", 0))
        assertEquals("home", prefs.getString("wallpaperType", null))
        assertEquals("todayHotTablet", prefs.getString("mode", null))
        // serviceRunning is still false here, so the save starts no service.
        assertNull(nextAction())

        // Setting the static flag directly makes saveConfig take its running branch without a real
        // service.
        WallpaperService.serviceRunning = true
        screen.findViewById<Button>(R.id.save_button).performClick()
        assertEquals(WallpaperService.ACTION_UPDATE_CONFIG, nextAction())
    }

    @Test
    fun buttonsSendTheirActions() {
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        for ((button, action) in listOf(
            R.id.start_button to WallpaperService.ACTION_START_SERVICE,
            R.id.stop_button to WallpaperService.ACTION_STOP_SERVICE,
            R.id.change_button to WallpaperService.ACTION_CHANGE_NOW,
        )) {
            screen.findViewById<Button>(button).performClick()
            assertEquals(action, nextAction())
        }
    }
}
