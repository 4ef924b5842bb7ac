// Stand-in for Tauri's Android API (not Tauri's code): the base of a plugin, created for the
// app's activity. Events go to the listener that the host sets.
package app.tauri.plugin

import android.app.Activity

abstract class Plugin(activity: Activity) {
    /** Set by the host; receives each event that the plugin triggers. */
    var eventListener: ((event: String, data: JSObject) -> Unit)? = null

    fun trigger(event: String, data: JSObject) {
        eventListener?.invoke(event, data)
    }
}
