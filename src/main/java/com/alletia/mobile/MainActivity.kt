/*
 * Hosts the Tauri web app and relays two Android callbacks to the native plugins. onResume and
 * onPause set NotificationCaptureBridge.appForeground. A permission result with request code 2005
 * goes to the one pending LocationPlugin handler.
 */
package com.alletia.mobile

import android.content.pm.PackageManager
import app.tauri.TauriActivity
import com.alletia.mobile.location.LocationPlugin
import com.alletia.mobile.noticapture.NotificationCaptureBridge

class MainActivity : TauriActivity() {

    override fun onResume() {
        super.onResume()
        // 前台时 Service 侧跳过提醒
        NotificationCaptureBridge.appForeground = true
    }

    override fun onPause() {
        NotificationCaptureBridge.appForeground = false
        super.onPause()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != 2005) return
        // The handler is cleared first, so one permission result answers one invoke.
        val handler = LocationPlugin.locationPermHandler ?: return
        LocationPlugin.locationPermHandler = null
        // An empty grantResults, as Android gives for an interrupted request, counts as not
        // granted, and the test shows that case rejects with "location permission denied".
        handler(grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
    }
}
