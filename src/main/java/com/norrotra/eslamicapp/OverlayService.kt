/*
 * Shows a short-lived floating banner over other apps with one random entry from a comma-separated
 * text file in the Flutter data directory. All setup happens in onCreate: read the file, post the
 * foreground notification, inflate and add the overlay, start a 10-second progress animation and
 * schedule removal. A non-null windowManager marks the overlay as still attached, and the tap and
 * timer teardown paths both check it and then null it. onTouch moves the window by updating the
 * shared params from the offsets it saved on ACTION_DOWN.
 */
package com.norrotra.eslamicapp

import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.app.TaskStackBuilder
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.app.NotificationCompat

import io.flutter.util.PathUtils

import java.io.File

class OverlayService : Service(), View.OnTouchListener, View.OnClickListener {
    private lateinit var floatView: View
    /**
     * Non-null only while floatView is attached; whichever teardown runs first nulls it, so the
     * other skips removeView.
     */
    private var windowManager: WindowManager? = null
    /**
     * Created in onCreate and then changed by onTouch, whose x and y moves are pushed through
     * updateViewLayout.
     */
    private lateinit var params: WindowManager.LayoutParams
    /**
     * Window position and finger position saved at ACTION_DOWN; each ACTION_MOVE is computed from
     * these, not from the previous move.
     */
    private var initialX = 0
    private var initialY = 0
    private var touchStartRawX = .0f
    private var touchStartRawY = .0f
    /**
     * Returning null means the service cannot be bound and runs only as a started service.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * Reached through performClick from onTouch, because onTouch consumes every event itself.
     */
    override fun onClick(v: View?) {
        if (windowManager != null) {
            windowManager?.removeView(floatView)
        }
        windowManager = null
        stopSelf()
        stopForeground(STOP_FOREGROUND_REMOVE)
    }

    private lateinit var channel: NotificationChannel
    private lateinit var manager: NotificationManager

    private var dragging = false

    @SuppressLint("ClickableViewAccessibility", "SdCardPath", "InflateParams", "MissingInflatedId", "UseCompatLoadingForDrawables")
    override fun onCreate() {
        super.onCreate()

        // Channels exist only from API 26, so manager and channel stay uninitialized on older
        // devices and are not touched there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channel = NotificationChannel("overlay channel", "Channel 1", NotificationManager.IMPORTANCE_NONE).apply {
                description = "Overlay Chanel"
            }
            manager = getSystemService(NotificationManager::class.java)
            manager.createNotificationChannel(channel)
        }

        val appFlutterDir = PathUtils.getDataDirectory(applicationContext)
        val elementsFile = File(appFlutterDir, "azkar.txt")
        // Without the file the service stops itself before startForeground, so no notification
        // is posted and no overlay is added.
        if(!elementsFile.exists()) { stopSelf(); return }
        // Only the first line is read; an empty file stops the service the same way.
        val elementsString = elementsFile.readLines().firstOrNull() ?: run { stopSelf(); return }
        // pick a random comma-separated entry from the first line
        val randomEntry = elementsString.split(",").shuffled().first()

        val notificationIntent = Intent(this, MainActivity::class.java)
        val pendingIntent = TaskStackBuilder.create(this).run {
            addNextIntentWithParentStack(notificationIntent)
            // Selects FLAG_IMMUTABLE on Android 12 and later and FLAG_UPDATE_CURRENT before that.
            getPendingIntent(0, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_UPDATE_CURRENT)
        }

        // The channel id must match the one created above for the notification to use that
        // channel.
        val notification: Notification = NotificationCompat.Builder(this, "overlay channel")
            .setContentTitle(randomEntry)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()

        // Id 999 ties this notification to the service; stopForeground(STOP_FOREGROUND_REMOVE)
        // later removes it.
        startForeground(999, notification)

        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        val layoutFlag: Int
        layoutFlag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        } else {
            WindowManager.LayoutParams.TYPE_PHONE
        }
        val layoutInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        floatView = layoutInflater.inflate(R.layout.overlay_floating_app_icon, null)
        floatView.setOnClickListener(this)
        floatView.setOnTouchListener(this)

        val contentText: TextView = floatView.findViewById(R.id.editTextTextMultiLine)
        val progressBar: ProgressBar = floatView.findViewById(R.id.progressBar)
        val openAppButton: ImageButton = floatView.findViewById(R.id.imageView2)
        val backgroundImage: ImageView = floatView.findViewById(R.id.imageView)



        contentText.text = randomEntry
        progressBar.progress = 0
        openAppButton.performClick()

        openAppButton.setImageResource(R.drawable.blank)
        openAppButton.setPadding(0,0,0,10)

        backgroundImage.setImageResource(R.drawable.overlay_background)

        openAppButton.setOnClickListener { view: View -> openMainActivity(view) }
        // Fills the bar from 0 to 100 over 10000 ms, so it shows the time left before the timer
        // below removes the banner.
        val animator = ObjectAnimator.ofInt(progressBar, "progress", 100);
        animator.duration = 10000
        animator.start()

        params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            layoutFlag,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSPARENT
        )
        // With START|TOP gravity, x and y are pixel offsets from the top-left corner, so the
        // banner starts 100 px below the top.
        params.gravity = Gravity.START or Gravity.TOP
        // Replaces the WRAP_CONTENT width given above; the height becomes a fixed 140 px.
        params.width = (WindowManager.LayoutParams.MATCH_PARENT)
        params.height = 140
        params.horizontalMargin = 100.0f;
        params.horizontalWeight = 100.0f;
        params.y = 100

        params.windowAnimations = android.R.style.Animation_Translucent
        if (windowManager != null) {
            windowManager!!.addView(floatView, params)
        }

        // Created during onCreate on the main thread, so the delayed dismissal also runs on the
        // main thread.
        val handler = Handler()
        // 10100 ms is 100 ms after the progress bar is full.
        handler.postDelayed({
            dismissOverlay()
        }, 10100)
    }

    private fun dismissOverlay() {
        if (windowManager != null) {
            windowManager!!.removeView(floatView)
            windowManager=null
            stopSelf()
            stopForeground(STOP_FOREGROUND_REMOVE)
        }
    }

    private fun openMainActivity(view: View) {
        // The result can be null if the package has no launch activity, and then nothing opens;
        // NEW_TASK is needed to start an activity from a service context.
        val intent = packageManager.getLaunchIntentForPackage(packageName)
        if (intent != null) {
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        }
    }

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        when (event!!.action) {
            MotionEvent.ACTION_DOWN -> {
                print("ACTION_DOWN")
                initialX = params.x
                initialY = params.y
                touchStartRawX = event.rawX
                touchStartRawY = event.rawY
                dragging = true
            }
            // The offsets are truncated to whole pixels, so a press that drifts 0.6 px still
            // leaves params unchanged and counts as a tap.
            MotionEvent.ACTION_UP -> {
                print("ACTION_UP")
                // A press released where it started is a tap: it dismisses the overlay.
                if (params.x == initialX && params.y == initialY) v!!.performClick()
                dragging = false
            }
            MotionEvent.ACTION_MOVE -> {
                print("ACTION_MOVE")
                // Example: with initialY 100, a press at rawY 500 that moves to rawY 560 sets
                // params.y to 160.
                params.x =
                    initialX + (event.rawX - touchStartRawX).toInt()
                params.y =
                    initialY + (event.rawY - touchStartRawY).toInt()
                if (windowManager != null) {
                    windowManager!!.updateViewLayout(floatView,
                        params)
                }
            }
        }
        // Consuming every event keeps the view's click listener from firing directly, so taps
        // reach onClick only through ACTION_UP.
        return true
    }
}
