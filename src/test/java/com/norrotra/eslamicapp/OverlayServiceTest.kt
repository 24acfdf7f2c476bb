package com.norrotra.eslamicapp

import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.TextView
import io.flutter.util.PathUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class OverlayServiceTest {
    /**
     * This is the context the service runs in, so its shadow records the service's started intents
     * and windows.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val entries = listOf("first", "second", "third")

    // Animation frames follow the clock that the tests advance, not one of their own.
    @Before
    fun pauseFrames() = ShadowChoreographer.setPaused(true)

    private fun start(text: String = entries.joinToString(",")): OverlayService {
        // The file is written before create(), because the overlay is already shown when create()
        // returns.
        File(PathUtils.getDataDirectory(app), "azkar.txt").writeText(text)
        return Robolectric.buildService(OverlayService::class.java).create().get()
    }

    /**
     * This gives null both with no window and with more than one, so a duplicate overlay fails the
     * not-null checks.
     */
    private fun overlay(): View? =
        Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views.singleOrNull()

    /**
     * This is null once the service cancels its notification, which the dismissal tests check.
     */
    private fun notification() = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(999)

    private fun touch(view: View, action: Int, x: Float, y: Float) =
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))

    @Test
    fun launchingTheAppStartsTheOverlay() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(OverlayService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }

    @Test
    fun showsOneEntryInOverlayAndNotificationThatOpensTheApp() {
        start()
        val text = overlay()!!.findViewById<TextView>(R.id.editTextTextMultiLine).text.toString()
        assertTrue(text in entries)
        assertEquals(text, notification().extras.getString("android.title"))
        assertEquals(0, overlay()!!.findViewById<ProgressBar>(R.id.progressBar).progress)
        notification().contentIntent.send()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test
    fun withoutAnEntryNothingIsShownAndTheServiceStops() {
        // No file is written for this service, and it is created before start("") writes one, so
        // it covers the missing file.
        val withoutFile = Robolectric.buildService(OverlayService::class.java).create().get()
        val emptyFile = start("")
        for (service in listOf(withoutFile, emptyFile)) assertTrue(shadowOf(service).isStoppedBySelf)
        assertNull(overlay())
        assertNull(notification())
    }

    @Test
    fun overlayDismissesItselfAfterTenSeconds() {
        val service = start()
        val bar = overlay()!!.findViewById<ProgressBar>(R.id.progressBar)
        val looper = shadowOf(Looper.getMainLooper())
        looper.idleFor(ShadowChoreographer.getFrameDelay()) // the first frame starts the animation
        // After 10000 ms the bar is full but the window is still attached; the next 100 ms let the
        // dismissal run.
        looper.idleFor(Duration.ofMillis(10000))
        assertEquals(100, bar.progress)
        assertTrue(overlay() != null)
        looper.idleFor(Duration.ofMillis(100))
        assertNull(overlay())
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertNull(notification())
    }

    @Test
    fun tapDismissesTheOverlay() {
        val service = start()
        // Down and up at the same point count as a tap, not a drag.
        touch(overlay()!!, MotionEvent.ACTION_DOWN, 10f, 10f)
        touch(overlay()!!, MotionEvent.ACTION_UP, 10f, 10f)
        assertNull(overlay())
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertNull(notification())
    }

    @Test
    fun dragMovesTheOverlay() {
        start()
        val view = overlay()!!
        val params = view.layoutParams as WindowManager.LayoutParams
        val (x, y) = params.x to params.y
        touch(view, MotionEvent.ACTION_DOWN, 10f, 10f)
        // This moves 50 and 70 pixels from the down point (60-10, 80-10), so the window shifts by
        // the same amount.
        touch(view, MotionEvent.ACTION_MOVE, 60f, 80f)
        touch(view, MotionEvent.ACTION_UP, 60f, 80f)
        val moved = overlay()!!.layoutParams as WindowManager.LayoutParams
        assertEquals(x + 50 to y + 70, moved.x to moved.y)
    }

    @Test
    fun openAppButtonStartsTheAppInANewTask() {
        start()
        // The click opens the app but leaves the overlay in place.
        overlay()!!.findViewById<View>(R.id.imageView2).performClick()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component?.className)
        // Android requires this flag to start an activity from a service's context.
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertTrue(overlay() != null)
    }
}
