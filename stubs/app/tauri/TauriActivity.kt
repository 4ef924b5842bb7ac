// Stand-in for Tauri's Android API (not Tauri's code): the activity that a Tauri app's own
// activity extends.
package app.tauri

import android.app.Activity

open class TauriActivity : Activity()
