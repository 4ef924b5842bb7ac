// Stand-in for Tauri's Android API (not Tauri's code): marks a plugin method that the web side
// can call by name.
package app.tauri.annotation

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class Command
