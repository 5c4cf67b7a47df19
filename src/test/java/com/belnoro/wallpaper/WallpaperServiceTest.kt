/*
 * Drives WallpaperService through Robolectric ServiceControllers against a local
 * WallpaperApiServer, whose base URL is written to "apiBaseUrl" before each test. start builds and
 * creates a new service, while send reuses an existing controller; every controller is recorded so
 * tearDown destroys it before the server closes. Results are read from the shadow notification and
 * the ShadowWallpaperManager bitmaps. awaitNotice polls in real time, idling the main looper
 * between 20 ms sleeps, until a notice that doesn't start with 正在 appears. The tests cover the
 * delayed first change and the interval timer, stop, sticky restart, per-type targets, config
 * reload and failure notices.
 */
package com.belnoro.wallpaper

import android.app.Notification
import android.app.NotificationManager
import android.app.WallpaperManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.os.Looper
import android.widget.Button
import com.belnoro.wallpaper.stubs.WallpaperApiServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WallpaperServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("wallpaper_config", Context.MODE_PRIVATE)
    /**
     * JUnit creates a new test-class instance for each test, so each test gets its own server on a
     * fresh port.
     */
    private val api = WallpaperApiServer()
    private val services = mutableListOf<ServiceController<WallpaperService>>()
    private val mainLooper get() = shadowOf(Looper.getMainLooper())

    @Before
    fun pointAtStandIn() {
        prefs.edit().putString("apiBaseUrl", api.baseUrl).commit()
    }

    @After
    fun tearDown() {
        services.forEach { it.destroy() }
        api.close()
    }

    /**
     * A null intent imitates the system restarting a sticky service without redelivering an
     * intent.
     */
    private fun start(intent: Intent?) = Robolectric.buildService(WallpaperService::class.java, intent)
        .also { services += it }.create().startCommand(0, 1)

    /**
     * Sends a new command to the same service instance without recreating it, using start id 2.
     */
    private fun ServiceController<WallpaperService>.send(action: String) = withIntent(Intent(action)).startCommand(0, 2)

    private val notifications = app.getSystemService(NotificationManager::class.java)

    private fun notificationText(): String? = shadowOf(notifications).getNotification(WallpaperService.NOTIFICATION_ID)
        ?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    /** Runs [trigger], then the main looper until the change job posts its last notice, which starts with [prefix]. */
    private fun awaitNotice(prefix: String, trigger: () -> Unit): String {
        // Cancelling first keeps a notice left from an earlier change, such as a stale "壁纸更换完成",
        // from being returned at once.
        notifications.cancel(WallpaperService.NOTIFICATION_ID)
        trigger()
        // The 10-second deadline is wall-clock time, not looper time.
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            mainLooper.idle()
            notificationText()?.takeUnless { it.startsWith("正在") }?.let {
                assertTrue(it, it.startsWith(prefix))
                return it
            }
            Thread.sleep(20)
        }
        fail("no notice: ${notificationText()}")
        return ""
    }

    /**
     * Returns the bitmap set for FLAG_SYSTEM (home) or FLAG_LOCK, or null if none was set.
     */
    private fun wallpaper(which: Int): Bitmap? = shadowOf(WallpaperManager.getInstance(app)).getBitmap(which)

    @Test
    fun startShowsNotificationAndTimerChangesAfterFiveSecondsThenEveryInterval() {
        // A one-minute interval lets the second change be reached by idling the looper for one
        // minute.
        prefs.edit().putInt("intervalMinutes", 1).commit()
        val service = start(Intent(WallpaperService.ACTION_START_SERVICE)).get()

        assertEquals(WallpaperService.NOTIFICATION_ID, shadowOf(service).lastForegroundNotificationId)
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("壁纸自动更换服务运行中...", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component?.className)
        assertTrue(WallpaperService.isServiceRunning(app))
        assertTrue(prefs.getBoolean("was_service_running", false))

        // At 4900 ms there is still no wallpaper; the next 100 ms reaches the 5-second mark that
        // triggers the first change.
        mainLooper.idleFor(Duration.ofMillis(4900))
        assertNull(wallpaper(WallpaperManager.FLAG_SYSTEM))
        awaitNotice("壁纸更换完成") { mainLooper.idleFor(Duration.ofMillis(100)) }
        val first = wallpaper(WallpaperManager.FLAG_SYSTEM)
        assertNotNull(first)

        awaitNotice("壁纸更换完成") { mainLooper.idleFor(Duration.ofMinutes(1)) }
        // assertNotSame checks that a new Bitmap object was set, not that its pixels differ.
        assertNotSame(first, wallpaper(WallpaperManager.FLAG_SYSTEM))
    }

    @Test
    fun stopSavesFlagStopsTimerAndService() {
        val controller = start(Intent(WallpaperService.ACTION_START_SERVICE))
        controller.send(WallpaperService.ACTION_STOP_SERVICE)

        assertFalse(prefs.getBoolean("was_service_running", true))
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        // After 10 seconds of looper time, the notice still reads "running", so no change notice
        // was posted.
        mainLooper.idleFor(Duration.ofSeconds(10))
        assertEquals("壁纸自动更换服务运行中...", notificationText())
        controller.destroy()
        assertFalse(WallpaperService.isServiceRunning(app))
    }

    @Test
    fun stickyRestartResumesOnlyWhenFlagWasSaved() {
        start(null)
        // With the saved flag unset, a restart without an intent posts no notification and leaves
        // the service counted as stopped.
        mainLooper.idleFor(Duration.ofSeconds(10))
        assertNull(notificationText())
        assertFalse(WallpaperService.isServiceRunning(app))

        prefs.edit().putBoolean("was_service_running", true).commit()
        // With the flag saved as true, the same restart shows the running notice, and the first
        // change follows after 5 seconds.
        start(null)
        assertEquals("壁纸自动更换服务运行中...", notificationText())
        awaitNotice("壁纸更换完成") { mainLooper.idleFor(Duration.ofSeconds(5)) }
    }

    @Test
    fun changeNowFromScreenSetsImageOnScreensOfType() {
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        screen.findViewById<Button>(R.id.change_button).performClick()
        // The intent that MainActivity actually sent is replayed into a new service for each
        // wallpaper type.
        val changeNow = shadowOf(app).nextStartedService
        assertEquals(WallpaperService.ACTION_CHANGE_NOW, changeNow.action)

        val change = { type: String ->
            prefs.edit().putString("wallpaperType", type).commit()
            awaitNotice("壁纸更换完成，下次更换时间：") {
                start(changeNow)
            }
        }
        change("lock")
        val lock = wallpaper(WallpaperManager.FLAG_LOCK)
        assertNotNull(lock)
        assertNull(wallpaper(WallpaperManager.FLAG_SYSTEM))

        change("home")
        val home = wallpaper(WallpaperManager.FLAG_SYSTEM)
        assertNotNull(home)
        // The home change left the lock bitmap as the same object.
        assertSame(lock, wallpaper(WallpaperManager.FLAG_LOCK))

        change("both")
        assertNotSame(home, wallpaper(WallpaperManager.FLAG_SYSTEM))
        // With "both", one bitmap object is set on both screens.
        assertSame(wallpaper(WallpaperManager.FLAG_SYSTEM), wallpaper(WallpaperManager.FLAG_LOCK))
    }

    @Test
    fun updateConfigReloadsModeAndRestartsTimer() {
        val controller = start(Intent(WallpaperService.ACTION_START_SERVICE))
        prefs.edit().putString("mode", "randomAllTablet").commit()
        controller.send(WallpaperService.ACTION_UPDATE_CONFIG)

        awaitNotice("壁纸更换完成") { mainLooper.idleFor(Duration.ofSeconds(5)) }
        val image = wallpaper(WallpaperManager.FLAG_SYSTEM)!!
        assertTrue("${image.width}x${image.height}", image.width > image.height)
    }

    @Test
    fun changeFailuresAndCollectToken() {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val active = cm.activeNetwork
        val cellular = cm.getNetworkCapabilities(active)
        // Empty capabilities leave no usable network; the original capabilities are kept in
        // cellular and restored afterwards.
        shadowOf(cm).setNetworkCapabilities(active, ShadowNetworkCapabilities.newInstance())
        val controller = start(null)
        awaitNotice("网络不可用") { controller.send(WallpaperService.ACTION_CHANGE_NOW) }

        shadowOf(cm).setNetworkCapabilities(active, cellular)
        prefs.edit().putString("mode", "randomCollectPhone").commit()
        controller.send(WallpaperService.ACTION_UPDATE_CONFIG)
        awaitNotice("获取壁纸URL失败") { controller.send(WallpaperService.ACTION_CHANGE_NOW) }
        assertNull(wallpaper(WallpaperManager.FLAG_SYSTEM))

        // A saved token takes effect only after ACTION_UPDATE_CONFIG reloads the config; after
        // that, the collect change succeeds.
        prefs.edit().putString("token", "user-token").commit()
        controller.send(WallpaperService.ACTION_UPDATE_CONFIG)
        awaitNotice("壁纸更换完成") { controller.send(WallpaperService.ACTION_CHANGE_NOW) }
        assertNotNull(wallpaper(WallpaperManager.FLAG_SYSTEM))
    }
}
