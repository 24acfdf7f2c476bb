package com.norrotra.eslamicapp

import android.app.NotificationManager
import android.os.Looper
import android.view.WindowManager
import android.widget.TextView
import io.flutter.util.PathUtils
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.io.File
import java.time.Duration

/**
 * Starts the app in its host here, Android under Robolectric:
 * mvn -q test -Dtest=StartApp -Dazkar="first,second,third"
 * With azkar given, it first writes azkar.txt as the app's Dart side does.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // Without -Dazkar no file is written, so the service reads whatever the data directory
        // already holds.
        System.getProperty("azkar")?.let { File(PathUtils.getDataDirectory(app), "azkar.txt").writeText(it) }
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Robolectric only records startService, so the service is built here from the intent
        // MainActivity started.
        Robolectric.buildService(OverlayService::class.java, shadowOf(app).nextStartedService).create()
        val windows = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(999)
        // This is null when no window was added, as with no entry, and then prints "null".
        val text = windows.views.firstNotNullOfOrNull { it.findViewById<TextView>(R.id.editTextTextMultiLine) }
        println("overlay text: " + text?.text)
        println("notification title: " + notification?.extras?.getString("android.title"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10100))
        println("overlay shown after 10.1 s: " + (text?.isAttachedToWindow == true))
    }
}
