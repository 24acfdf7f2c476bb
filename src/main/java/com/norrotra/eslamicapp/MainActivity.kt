package com.norrotra.eslamicapp

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/** The launcher activity: opening the app shows the overlay. */
class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The service draws the overlay; this activity sets no layout.
        startService(Intent(this, OverlayService::class.java))
    }
}
