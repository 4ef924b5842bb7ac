/*
 * Drives LocationPlugin's commands through a Robolectric MainActivity and a shadowed
 * LocationManager, with Call keeping each resolve or reject. Every test starts from
 * resetProcessState, an empty geocoder answer and both GPS and network providers on, and location
 * permission is held only after grant(). The tests pin getLocation's rules: a fix with usable
 * altitude answers at once and unregisters its listener. A fix without altitude is held until a
 * timeout that falls after 11 and by 12 seconds. The timeout then falls back to last known GPS,
 * then network, else rejects. Permission requests are answered by MainActivity's result for code
 * 2005.
 */
package com.alletia.mobile.location

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import com.alletia.mobile.Call
import com.alletia.mobile.MainActivity
import com.alletia.mobile.resetProcessState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.time.Duration
import java.util.Locale

/** Answers every Geocoder with the same addresses; Robolectric's own keeps one answer per instance. */
@Implements(Geocoder::class)
class FixedGeocoder {
    /**
     * Kept in a companion so one value serves every Geocoder the plugin creates; setUp empties it,
     * which is why a test without addresses expects an empty location string.
     */
    companion object {
        var addresses: List<Address> = emptyList()
    }

    /**
     * The first test only sees its addresses if the plugin's area string comes through this
     * three-argument call; there adminArea and locality both equal "北京市", and the expected "北京市
     * 朝阳区" has it once.
     */
    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> = addresses
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FixedGeocoder::class])
@Suppress("DEPRECATION") // setLastKnownLocation and getLocationUpdateListeners are all that the shadow offers
class LocationPluginTest {
    /**
     * JUnit makes a new test instance for each test, so each test gets its own controller and
     * activity.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private lateinit var activity: MainActivity
    private lateinit var plugin: LocationPlugin
    private lateinit var lm: LocationManager

    @Before
    fun setUp() {
        // The reset runs first, so a permission handler or appContext left by an earlier test
        // cannot affect this one.
        resetProcessState()
        FixedGeocoder.addresses = emptyList()
        activity = controller.setup().get()
        plugin = LocationPlugin(activity)
        lm = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Both providers start on, so getLocation is not rejected as disabled; tests switch them
        // off to reach that path.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
    }

    private fun grant() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)

    /**
     * Coordinates are fixed and only altitude and the two accuracies vary; a value of 0 stands for
     * a missing field, which the expected answers show as -9999 for altitude and -1 for accuracy.
     */
    private fun fix(provider: String, altitude: Double, vertical: Float, horizontal: Float) = Location(provider).apply {
        latitude = 22.54
        longitude = 113.93
        this.altitude = altitude
        verticalAccuracyMeters = vertical
        accuracy = horizontal
    }

    /**
     * Advancing the main looper's clock fires delayed work, which is how the tests reach
     * getLocation's timeout.
     */
    private fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * A single idle runs whatever getLocation posts for immediate execution, before the test
     * simulates a fix or moves time on.
     */
    private fun getLocation(): Call = Call().also {
        plugin.getLocation(it.invoke)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun getLocationAnswersAtOnceWithUsableAltitudeAndArea() {
        grant()
        FixedGeocoder.addresses = listOf(Address(Locale.CHINA).apply {
            adminArea = "北京市"
            locality = "北京市"
            subLocality = "朝阳区"
        })
        // One provider on is enough.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        val call = getLocation()
        shadowOf(lm).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 43.5, 3f, 8f))
        // One second is far inside the timeout, so the answer below comes from the simulated
        // network fix itself.
        idleFor(1)

        val answer = call.resolved!!
        assertEquals(22.54, answer.getDouble("latitude"), 1e-9)
        assertEquals(113.93, answer.getDouble("longitude"), 1e-9)
        assertEquals(43.5, answer.getDouble("altitude"), 1e-9)
        assertEquals(3.0, answer.getDouble("verticalAccuracy"), 1e-6)
        assertEquals(8.0, answer.getDouble("horizontalAccuracy"), 1e-6)
        assertEquals("北京市 朝阳区", answer.getString("location"))
        // Answering also removed the update listener.
        assertEquals(listOf<Any>(), shadowOf(lm).getLocationUpdateListeners())
    }

    @Test
    fun fixWithoutAltitudeIsHeldUntilTheTimeout() {
        grant()
        val call = getLocation()
        // The held fix has no vertical accuracy, so the horizontal one stands in for it.
        shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 0.0, 0f, 15f))
        // The answer is the held fix itself, not the last known location.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, null)
        idleFor(11)
        // Eleven seconds is still inside the timeout, so the held fix has not been used yet.
        assertNull(call.resolved)

        idleFor(1)
        // The 12th second passes the timeout; the held fix's 0.0 altitude is reported as -9999.
        assertEquals(-9999.0, call.resolved!!.getDouble("altitude"), 0.0)
        assertEquals(15.0, call.resolved!!.getDouble("verticalAccuracy"), 1e-6)
        assertEquals("", call.resolved!!.getString("location"))
    }

    @Test
    fun timeoutFallsBackToLastKnownGpsThenNetworkElseRejects() {
        grant()
        // Only the network provider has a last known fix, and it has all zeros, so the timeout
        // answers with -9999 altitude and -1 for both accuracies.
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 0.0, 0f, 0f))
        val fromNetwork = getLocation()
        idleFor(12)
        assertEquals(-9999.0, fromNetwork.resolved!!.getDouble("altitude"), 0.0)
        assertEquals(-1.0, fromNetwork.resolved!!.getDouble("verticalAccuracy"), 0.0)
        assertEquals(-1.0, fromNetwork.resolved!!.getDouble("horizontalAccuracy"), 0.0)

        // With a GPS fix as well, the answer's altitude is 12, from GPS, so GPS is tried before
        // network.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 12.0, 2f, 4f))
        val fromGps = getLocation()
        idleFor(12)
        assertEquals(12.0, fromGps.resolved!!.getDouble("altitude"), 0.0)

        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, null)
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null)
        val none = getLocation()
        idleFor(12)
        // With no last known fix at all, the timeout rejects instead of resolving.
        assertEquals("location timeout", none.rejected)
    }

    @Test
    fun twoPendingCallsEachAnswerAndRemoveTheirOwnListener() {
        grant()
        val first = getLocation()
        val second = getLocation()
        idleFor(12)
        assertEquals("location timeout", first.rejected)
        assertEquals("location timeout", second.rejected)
        assertEquals(listOf<Any>(), shadowOf(lm).getLocationUpdateListeners())
    }

    @Test
    fun getLocationRejectsWithoutPermissionOrProviders() {
        // Without a grant the call rejects at once, with no time advanced.
        assertEquals("location permission not granted", getLocation().rejected)

        grant()
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        assertEquals("location service disabled", getLocation().rejected)
    }

    @Test
    fun requestPermIsAnsweredByTheActivitysPermissionResult() {
        val granted = Call()
        // requestPerm only starts the system request; its Call stays unanswered until the activity
        // receives the result for code 2005.
        plugin.requestPerm(granted.invoke)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(2005, request.requestCode)
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions.single())
        assertNull(granted.resolved)

        grant()
        activity.onRequestPermissionsResult(2005, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals("granted", granted.resolved!!.getString("status"))
        // The handler is cleared after one use, so a later result for code 2005 answers no call.
        assertNull(LocationPlugin.locationPermHandler)

        val held = Call()
        plugin.requestPerm(held.invoke)
        // With permission already held, requestPerm resolves "granted" at once, with no result
        // needed.
        assertEquals("granted", held.resolved!!.getString("status"))
    }

    @Test
    fun requestPermRejectsOnDenial() {
        val denied = Call()
        plugin.requestPerm(denied.invoke)
        activity.onRequestPermissionsResult(
            2005, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_DENIED),
        )
        assertEquals("location permission denied", denied.rejected)
    }

    @Test
    fun permStatusTellsNotDeterminedDeniedAndGranted() {
        // permStatus answers synchronously, so resolved is read right after the call.
        fun status() = Call().also { plugin.permStatus(it.invoke) }.resolved!!.getString("status")
        assertEquals("notDetermined", status())
        // With no grant and the rationale flag set, the status moves from notDetermined to denied.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true)
        assertEquals("denied", status())
        grant()
        assertEquals("granted", status())
    }

    @Test
    fun openSettingsOpensThisAppsDetailsPage() {
        val call = Call()
        plugin.openSettings(call.invoke)
        assertEquals(true, call.resolved!!.getBoolean("success"))
        val intent: Intent = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
        // The package: URI names this app's own package, so the page shown is this app's details.
        assertEquals("package:com.alletia.mobile", intent.dataString)
    }
}
