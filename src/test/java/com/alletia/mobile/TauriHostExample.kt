package com.alletia.mobile

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject
import com.alletia.mobile.location.LocationPlugin
import com.alletia.mobile.noticapture.NoticeCapturePlugin
import com.alletia.mobile.noticapture.NotificationCaptureService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The README's start: Robolectric is the Android host and this class does Tauri's part. It builds
 * the app's activity, creates both plugins for it, listens to their events and prints what each
 * command answers. Surefire leaves it out; run it with `mvn -B test -Dtest=TauriHostExample`.
 */
@RunWith(RobolectricTestRunner::class)
class TauriHostExample {

    private fun call(command: String, run: (Invoke) -> Unit) =
        run(Invoke(JSObject()) { data, error -> println("$command -> ${data ?: "rejected: $error"}") })

    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val location = LocationPlugin(activity)
        val notices = NoticeCapturePlugin(activity)
        notices.eventListener = { event, data -> println("event $event: $data") }
        val looper = shadowOf(Looper.getMainLooper())

        call("permStatus", location::permStatus)
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        call("permStatus", location::permStatus)

        call("getLocation", location::getLocation)
        looper.idle()
        val lm = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 22.54
            longitude = 113.93
            altitude = 12.0
            accuracy = 5f
        })
        looper.idle()

        val service = Robolectric.buildService(NotificationCaptureService::class.java).create().get()
        service.onNotificationPosted(
            posted("com.tencent.mm", System.currentTimeMillis(), "android.title" to "微信支付", "android.text" to "付款 12.50元"),
        )
        call("diagnostics", notices::diagnostics)
        call("drainBuffer", notices::drainBuffer)
    }
}
