package com.alletia.mobile

import android.app.Notification
import android.os.Process
import android.service.notification.StatusBarNotification
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject
import com.alletia.mobile.location.LocationPlugin
import com.alletia.mobile.noticapture.NotificationCaptureBridge

/** Tauri's part in the tests: one command call whose answer is kept for the assertions. */
class Call(args: JSObject = JSObject()) {
    var resolved: JSObject? = null
    var rejected: String? = null
    val invoke = Invoke(args) { data, error -> resolved = data; rejected = error }
}

/** A notification as Android hands it to the listener, with the given extras. */
fun posted(pkg: String, postTime: Long, vararg extras: Pair<String, String>): StatusBarNotification {
    val n = Notification()
    extras.forEach { (key, value) -> n.extras.putCharSequence(key, value) }
    return StatusBarNotification(pkg, pkg, 1, null, 0, 0, n, Process.myUserHandle(), null, postTime)
}

/** The process-wide state that a new app process starts without. */
fun resetProcessState() {
    LocationPlugin.locationPermHandler = null
    NotificationCaptureBridge.apply {
        appContext = null
        pluginRef = null
        drainBuffer()
        appForeground = false
        diagCapturedCount = 0
        diagLastCaptureAt = 0
        diagPromoCount = 0
        diagPromoLastError = ""
        diagPromoSkipNoPerm = 0
        diagRebindCount = 0
        diagLastRebindAt = 0
    }
}
