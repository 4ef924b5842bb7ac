// Stand-in for Tauri's Android API (not Tauri's code): one call of a command, with its
// arguments. What the command resolves or rejects goes back to whoever made the call.
package app.tauri.plugin

class Invoke(
    private val args: JSObject,
    private val answer: (resolved: JSObject?, rejected: String?) -> Unit,
) {
    fun getArgs(): JSObject = args

    fun resolve(data: JSObject) = answer(data, null)

    fun reject(message: String) = answer(null, message)
}
