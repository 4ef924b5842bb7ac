/*
 * Exposes Android location to a Tauri JavaScript frontend through commands that check or request
 * the fine-location permission, open the app's settings page, and take a single position fix.
 * getLocation hands off to startOneShotFix, which listens to the GPS and network providers on the
 * main looper. It resolves as soon as a fix carries a usable altitude, and otherwise waits 12
 * seconds before falling back to a held fix or the last known location. Payload builders turn a
 * Location into a JSObject with accuracies and a reverse-geocoded place string. requestPerm leaves
 * a callback in the static locationPermHandler, which must be called from outside once the
 * permission result arrives.
 */
package com.alletia.mobile.location

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import app.tauri.annotation.Command
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject
import app.tauri.plugin.Plugin
import java.util.Locale

/**
 * Android 侧定位 Tauri 插件。
 *
 * 用 LocationManager 取一次定位 (GPS 与网络定位同时监听),
 * 返回 JSObject payload 给 JS。
 */
class LocationPlugin(private val activity: Activity) : Plugin(activity) {

    /**
     * The handler lives in the companion so code outside this instance can reach it. Each
     * requestPerm call overwrites it, so only the most recent pending invoke gets answered.
     */
    companion object {
        private const val TAG = "LocationPlugin"

        /**
         * requestPerm 安装的权限结果回调；权限结果返回时由外部调用，
         * 参数为是否已授权。
         */
        @JvmStatic
        var locationPermHandler: ((Boolean) -> Unit)? = null
    }

    /**
     * Main-looper handler. The listener setup, the 12 s timeout and resolveOnce all run through
     * it, which is what lets startOneShotFix use plain local flags.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var pendingFix: (() -> Unit)? = null

    private fun locationManager(): LocationManager =
        activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /**
     * Only ACCESS_FINE_LOCATION is checked, so a grant of coarse location alone counts as not
     * permitted.
     */
    private fun hasPermission(): Boolean {
        return activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
    }

    /** 一次定位, 12s 超时；优先返回带有效海拔的结果。 */
    @Command
    fun getLocation(invoke: Invoke) {
        // Rejects up front instead of letting requestLocationUpdates throw a SecurityException
        // later.
        if (!hasPermission()) {
            invoke.reject("location permission not granted")
            return
        }
        startOneShotFix(invoke)
    }

    /** 请求 ACCESS_FINE_LOCATION 运行时权限，结果经 locationPermHandler 回填到 invoke。 */
    @Command
    fun requestPerm(invoke: Invoke) {
        if (hasPermission()) {
            invoke.resolve(JSObject().put("status", "granted"))
            return
        }
        // The lambda captures this invoke and resolves with the same payload shape as the early
        // return above.
        locationPermHandler = { granted ->
            if (granted) {
                invoke.resolve(JSObject().put("status", "granted"))
            } else {
                invoke.reject("location permission denied")
            }
        }
        try {
            activity.requestPermissions(
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                2005,
            )
        } catch (e: Throwable) {
            Log.e(TAG, "requestPerm failed", e)
            // Clears the handler so a late permission result cannot answer an invoke that was
            // already rejected here.
            locationPermHandler = null
            invoke.reject("request permission failed: ${e.message}")
        }
    }

    @Command
    fun permStatus(invoke: Invoke) {
        // Order matters: a grant wins; a true rationale flag means the user refused before;
        // otherwise the status is notDetermined.
        val status = when {
            hasPermission() -> "granted"
            activity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION) ->
                "denied"
            else -> "notDetermined"
        }
        invoke.resolve(JSObject().put("status", status))
    }

    /** 直接打开本 App 的系统设置页（权限管理入口）。 */
    @Command
    fun openSettings(invoke: Invoke) {
        try {
            // The package-scheme URI targets this app's details page.
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                data = Uri.fromParts("package", activity.packageName, null)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            activity.startActivity(intent)
            invoke.resolve(JSObject().put("success", true))
        } catch (e: Exception) {
            Log.e(TAG, "openSettings failed", e)
            invoke.reject("open settings failed: ${e.message}")
        }
    }

    private fun startOneShotFix(invoke: Invoke) {
        // Rejecting here ends the call before any listener or timeout exists, so nothing needs
        // cleanup.
        val lm = try {
            locationManager()
        } catch (e: Exception) {
            invoke.reject("location service unavailable")
            return
        }

        // 必须 GPS / 网络至少一个 provider 可用 — 否则定位只会超时
        if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
            !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            // With both providers off, the call is rejected at once rather than after 12 s.
            invoke.reject("location service disabled")
            return
        }

        // Set by resolveOnce, the timeout's no-altitude branch and the SecurityException path, and
        // checked first by every callback.
        var settled = false
        // 首个缺海拔的定位，超时时作兜底
        var bestFix: Location? = null  // 任意 provider (含 altitude 缺失)
        // This call's own listener and timeout, so that a second pending call keeps its own.
        var listener: LocationListener? = null
        // Both stay null until the posted block runs; cleanup skips nulls.
        var timeoutRunnable: Runnable? = null
        // Runs only on the main looper, as do the listener and the timeout, so the unsynchronized
        // settled flag is enough to answer the invoke exactly once. cleanup() then cancels this
        // call's timeout and unregisters its listener.
        val resolveOnce: (Location?) -> Unit = resolveOnce@{ loc ->
            if (settled) return@resolveOnce
            settled = true
            // Cleanup comes before answering, so no further fixes or timeout arrive for this call.
            cleanup(listener, timeoutRunnable)
            if (loc != null) invoke.resolve(toPayload(loc))
            else invoke.reject("location timeout")
        }
        // Registration happens inside this main-looper message. Listener callbacks and the timeout
        // also run on the main looper, so none of them can fire before this block has set listener
        // and timeoutRunnable.
        handler.post {
            val l = object : LocationListener {
                override fun onLocationChanged(location: Location) {
                    if (settled) return
                    if (hasUsableAltitude(location)) {
                        // 海拔命中 → 立刻结算
                        resolveOnce(location)
                    } else {
                        // 缺海拔：仅暂存，等待 timeout 时 fallback；不阻塞结算
                        if (bestFix == null) bestFix = location
                        // Only the first altitude-less fix is kept. For example, a network fix at
                        // 1 s is held, and a later GPS fix without altitude at 3 s is only logged.
                        Log.d(TAG, "hold fix: no usable altitude (alt=${location.altitude})")
                    }
                }
                // Empty overrides mean that disabling a provider mid-fix does not settle the call;
                // the timeout still does.
                override fun onProviderEnabled(provider: String) {}
                override fun onProviderDisabled(provider: String) {}
            }
            listener = l

            try {
                // Each provider is checked again, and only enabled ones are registered, with zero
                // minimum time and distance.
                if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0f, l, Looper.getMainLooper())
                }
                if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0f, l, Looper.getMainLooper())
                }
            } catch (e: SecurityException) {
                // 检查之后权限被撤销的边角
                settled = true
                // Here neither a timeout nor cleanup is set up for this call.
                invoke.reject("location permission revoked")
                return@post
            }

            // 兜底：12s 超时
            val r = Runnable {
                if (settled) return@Runnable
                // The fallback order is this call's held fix, then cached GPS, then cached
                // network. A SecurityException yields null, and the call then rejects as a
                // timeout.
                val fallback = bestFix
                    ?: try {
                        lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                            ?: lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                    } catch (se: SecurityException) { null }
                when {
                    // 海拔可用 → 用它
                    fallback != null && hasUsableAltitude(fallback) -> resolveOnce(fallback)
                    // 海拔缺失 → 仍返回坐标，海拔填 -9999
                    fallback != null -> {
                        // Mirrors resolveOnce but answers with the no-altitude payload.
                        settled = true
                        cleanup(listener, timeoutRunnable)
                        invoke.resolve(toPayloadNoAlt(fallback))
                    }
                    else -> resolveOnce(null)
                }
            }
            // The delay is 12000 ms. The runnable is stored only after posting, which is fine
            // because it cannot run before this block returns.
            handler.postDelayed(r, 12000)
            timeoutRunnable = r
        }
    }

    /** 海拔值是否「能用」：hasAltitude() 且 getAltitude() != 0；0.0 视为缺失。 */
    internal fun hasUsableAltitude(loc: Location): Boolean =
        loc.hasAltitude() && loc.altitude != 0.0

    /** 垂直精度；取不到时退回水平精度，再取不到为 -1。 */
    private fun verticalAccuracyOf(loc: Location): Double {
        // Any exception while reading vertical accuracy becomes -1, so the fallback below applies.
        val v = try { loc.verticalAccuracyMeters } catch (_: Exception) { -1f }
        // For example, a vertical accuracy of 0 and a horizontal accuracy of 8.5 give 8.5; when
        // both are 0 the result is -1.0.
        return if (v > 0) v.toDouble() else if (loc.accuracy > 0) loc.accuracy.toDouble() else -1.0
    }

    /**
     * Reverse geocoding runs synchronously on the calling thread, which is the main looper for
     * every caller here.
     */
    internal fun toPayload(loc: Location): JSObject {
        return JSObject().apply {
            put("latitude", loc.latitude)
            put("longitude", loc.longitude)
            put("altitude", loc.altitude)              // 调用方保证 hasUsableAltitude(loc) 已校验
            put("verticalAccuracy", verticalAccuracyOf(loc))
            // The same rule as the second step of verticalAccuracyOf: a non-positive accuracy
            // becomes -1.0.
            put("horizontalAccuracy", if (loc.accuracy > 0) loc.accuracy.toDouble() else -1.0)
            // 反向地理编码得到的省市区文字；Geocoder 为同步调用
            put("location", reverseGeocode(loc))
        }
    }

    /** 兜底：海拔缺失时仍把坐标 + 省市区回给前端，altitude 标 -9999 */
    private fun toPayloadNoAlt(loc: Location): JSObject {
        return JSObject().apply {
            put("latitude", loc.latitude)
            put("longitude", loc.longitude)
            // The frontend receives -9999.0 as the altitude whenever the fallback lacks a usable
            // altitude.
            put("altitude", -9999.0)
            put("verticalAccuracy", verticalAccuracyOf(loc))
            put("horizontalAccuracy", if (loc.accuracy > 0) loc.accuracy.toDouble() else -1.0)
            put("location", reverseGeocode(loc))
        }
    }

    /** 反向地理编码: 经纬度 → "省 市 区" 格式（空格分隔，去重）。失败时返回空串 */
    private fun reverseGeocode(loc: Location): String {
        return try {
            // Locale.CHINA makes address names come back in that locale.
            val geocoder = Geocoder(activity, Locale.CHINA)
            @Suppress("DEPRECATION")
            val list = geocoder.getFromLocation(loc.latitude, loc.longitude, 1) ?: return ""
            val first = list.firstOrNull() ?: return ""
            // Null parts are dropped and repeats removed. For example, adminArea and locality with
            // the same name plus subLocality X give "name X".
            val segs = listOf(first.adminArea, first.locality, first.subLocality)
                .filterNotNull().distinct()
            segs.joinToString(" ")
        } catch (e: Exception) {
            Log.e(TAG, "reverseGeocode failed", e)
            ""
        }
    }

    /**
     * Either argument may be null when setup did not reach that step.
     */
    internal fun cleanup(listener: LocationListener?, timeoutRunnable: Runnable?) {
        // Removing an already removed timeout or listener does nothing.
        timeoutRunnable?.let { handler.removeCallbacks(it) }
        listener?.let {
            // Errors from the location service while unregistering are swallowed.
            try { locationManager().removeUpdates(it) } catch (_: Exception) {}
        }
    }
}
