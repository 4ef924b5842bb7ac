// Stand-in for Tauri's Android API (not Tauri's code): a JSON object whose put answers the same
// JSObject, so that puts can be chained into resolve().
package app.tauri.plugin

import org.json.JSONObject

class JSObject : JSONObject() {
    override fun put(name: String, value: Any?): JSObject = apply { super.put(name, value) }

    override fun put(name: String, value: Boolean): JSObject = apply { super.put(name, value) }
}
