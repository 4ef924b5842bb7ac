/*
 * Tests the capture path under Robolectric. A StatusBarNotification is posted to
 * NotificationCaptureService, which fills NotificationCaptureBridge's buffer, sends a notice event
 * through the plugin and may post a reminder. The plugin's commands then read that state back.
 * startProcess follows resetProcessState to act like a new process, so persistence is judged by
 * what drainBuffer returns afterwards. The tests pin which packages are captured, how title and
 * body are picked, the limit of twenty, when reminders appear, listener-enabled matching, rebind
 * requests and the diagnostics fields.
 */
package com.alletia.mobile.noticapture

import android.app.NotificationManager
import android.content.ComponentName
import android.content.pm.PackageInfo
import android.provider.Settings
import app.tauri.plugin.JSObject
import com.alletia.mobile.Call
import com.alletia.mobile.MainActivity
import com.alletia.mobile.posted
import com.alletia.mobile.resetProcessState
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNotificationListenerService

@RunWith(RobolectricTestRunner::class)
class NoticeCaptureTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private lateinit var activity: MainActivity
    private lateinit var plugin: NoticeCapturePlugin
    private lateinit var service: NotificationCaptureService
    private val events = mutableListOf<Pair<String, JSObject>>()

    @Before
    fun setUp() {
        // The reset comes before setup; setup resumes the activity, so appForeground starts true
        // and reminders are skipped until a test pauses.
        resetProcessState()
        activity = controller.setup().get()
        startProcess()
    }

    /** What a new app process does: the listener service starts, the app creates its plugin. */
    private fun startProcess() {
        // Service and plugin are both new, but the bridge's persisted buffer outlives them, which
        // the restart tests depend on.
        service = Robolectric.buildService(NotificationCaptureService::class.java).create().get()
        plugin = NoticeCapturePlugin(activity)
        plugin.eventListener = { event, data -> events += event to data }
    }

    private fun post(pkg: String, postTime: Long, vararg extras: Pair<String, String>) =
        service.onNotificationPosted(posted(pkg, postTime, *extras))

    /**
     * A fixed default post time lets postedAt be compared exactly.
     */
    private fun wechat(text: String, postTime: Long = 1_700_000_000_345) =
        post(WECHAT, postTime, "android.title" to "微信", "android.text" to text)

    private fun drain(): List<JSONObject> {
        // Draining empties the buffer, so each helper call sees only what was captured since the
        // last one.
        val notices = Call().also { plugin.drainBuffer(it.invoke) }.resolved!!.getJSONArray("notices")
        return (0 until notices.length()).map { notices.getJSONObject(it) }
    }

    private fun texts() = drain().map { it.getString("text") }

    /**
     * A getter, so each read goes to the current activity's NotificationManager shadow.
     */
    private val notifications get() = shadowOf(activity.getSystemService(NotificationManager::class.java))

    @Test
    fun capturedNoticeReachesThePluginEventAndDrainBuffer() {
        wechat("付款 12.50元")

        val (event, data) = events.single()
        assertEquals("notice", event)
        assertEquals(WECHAT, data.getString("pkg"))
        // The captured text is the title, a newline, then the body.
        assertEquals("微信\n付款 12.50元", data.getString("text"))
        assertEquals(1_700_000_000_345, data.getLong("postedAt"))
        val notice = drain().single()
        // The event and the drained notice are built by the same toJson, so their JSON is
        // identical.
        assertEquals(data.toString(), notice.toString())
        assertEquals(listOf<String>(), texts())
    }

    @Test
    fun captureTakesOnlyTargetsAndPicksTitleAndBody() {
        post("com.example.chat", 1, "android.title" to "付款 5元")
        post(ALIPAY, 2, "android.title" to "支付宝", "android.title.big" to "支付宝通知",
            "android.text" to "短", "android.bigText" to "长文本")
        post(WECHAT, 3, "android.title" to "微信", "android.text" to "短", "android.bigText" to " ")
        post(WECHAT, 4, "android.title" to "只有标题")
        post(WECHAT, 5, "android.title" to " ")

        // The non-target package is dropped. Alipay's big title and big text win over title and
        // text. A blank bigText falls back to text. A title alone is kept, and a blank title with
        // no body gives nothing.
        assertEquals(listOf("支付宝通知\n长文本", "微信\n短", "只有标题"), texts())
    }

    @Test
    fun bufferKeepsTheLatestTwentyAndDrainClearsThePersistedCopy() {
        // With 21 posts, the oldest notice is dropped and 2 through 21 are kept in posting order.
        for (i in 1..21) wechat("第${i}条", i.toLong())
        val kept = texts()
        assertEquals(20, kept.size)
        assertEquals("微信\n第2条", kept.first())
        assertEquals("微信\n第21条", kept.last())

        resetProcessState()
        startProcess()
        // After a drain, a new process restores nothing, so the persisted copy was cleared too.
        assertEquals(listOf<String>(), texts())
    }

    @Test
    fun persistedNoticesComeBackOnceAfterARestart() {
        wechat("第1条", 1)
        wechat("第2条", 2)

        resetProcessState()
        startProcess()
        // Undrained notices are restored by the new plugin in posting order, and the drain then
        // empties them.
        assertEquals(listOf("微信\n第1条", "微信\n第2条"), texts())
    }

    @Test
    fun reminderInTheBackgroundOpensTheApp() {
        // Pausing sets appForeground to false, which reminders need.
        controller.pause()
        post(ALIPAY, 1_700_000_000_345, "android.title" to "支付宝", "android.text" to "付款 12.50元")

        // The Alipay reminder is read under id 2346, and its title starts with the app's package
        // name.
        val reminder = notifications.getNotification(2346)
        assertEquals("com.alletia.mobile · 检测到支付宝交易", reminder.extras.getString("android.title"))
        val tap = shadowOf(reminder.contentIntent).savedIntent
        assertEquals(ComponentName(activity, MainActivity::class.java), tap.component)
    }

    @Test
    fun reminderNeedsAPaymentWordNoNoiseAndAnAmount() {
        controller.pause()
        // Only the fourth post makes a reminder. The first lacks a payment word, the second
        // carries a noise word beside one, and the third has no amount. The fourth shows that a
        // space may follow ¥. WeChat's reminder is read under id 2005.
        wechat("12.50元", 1)
        wechat("红包 付款 ¥5", 2)
        wechat("付款成功", 3)
        wechat("支出 ¥ 8", 4)

        assertEquals(1, notifications.allNotifications.size)
        assertEquals("com.alletia.mobile · 检测到微信交易", notifications.getNotification(2005).extras.getString("android.title"))
    }

    @Test
    fun reminderIsSkippedInTheForegroundAndWithoutNotificationPermission() {
        wechat("付款 12.50元", 1)
        assertTrue(NotificationCaptureBridge.appForeground)
        assertEquals(0, notifications.allNotifications.size)

        controller.pause()
        assertFalse(NotificationCaptureBridge.appForeground)
        notifications.setNotificationsEnabled(false)
        wechat("付款 12.50元", 2)
        assertEquals(0, notifications.allNotifications.size)
        // Without notification permission the reminder is skipped and counted in
        // diagPromoSkipNoPerm, not posted.
        assertEquals(1, NotificationCaptureBridge.diagPromoSkipNoPerm)

        notifications.setNotificationsEnabled(true)
        controller.resume()
        wechat("付款 12.50元", 3)
        assertEquals(0, notifications.allNotifications.size)
        // All three were still captured, so reminders being skipped never stops capture.
        assertEquals(3, drain().size)
    }

    @Test
    fun listenerEnabledMatchesShortAndFullNamesAndAppInstalled() {
        fun enabled() = Call().also { plugin.isListenerEnabled(it.invoke) }.resolved!!.getBoolean("enabled")
        assertFalse(enabled())
        val setting = "enabled_notification_listeners"
        Settings.Secure.putString(activity.contentResolver, setting, "com.example/.Other")
        // A listener entry for another component does not count.
        assertFalse(enabled())
        Settings.Secure.putString(activity.contentResolver, setting, "com.example/.Other:com.alletia.mobile/.noticapture.NotificationCaptureService")
        // Entries are split on ":", and the short form with a leading "." matches this service.
        assertTrue(enabled())
        Settings.Secure.putString(activity.contentResolver, setting, "com.alletia.mobile/com.alletia.mobile.noticapture.NotificationCaptureService")
        // The full class name after "/" matches as well.
        assertTrue(enabled())

        fun installed(pkg: String) =
            Call(JSObject().put("pkg", pkg)).also { plugin.isAppInstalled(it.invoke) }.resolved!!.getBoolean("installed")
        assertFalse(installed(WECHAT))
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = WECHAT })
        assertTrue(installed(WECHAT))
    }

    @Test
    fun rebindIsAskedByTheWebSideAndByTheServiceWhenDisconnected() {
        val call = Call()
        plugin.requestRebind(call.invoke)
        assertEquals(true, call.resolved!!.getBoolean("success"))
        assertEquals(1, ShadowNotificationListenerService.getRebindRequestCount())
        // The web-side request both asks Android for a rebind and counts it in diagRebindCount.
        assertEquals(1, NotificationCaptureBridge.diagRebindCount)

        service.onListenerDisconnected()
        // A disconnect makes the service itself ask for a rebind, raising the shadow's count to
        // two.
        assertEquals(2, ShadowNotificationListenerService.getRebindRequestCount())
    }

    @Test
    fun diagnosticsReportTheBridgeAndTheService() {
        service.onListenerConnected()
        wechat("付款 12.50元")

        val d = Call().also { plugin.diagnostics(it.invoke) }.resolved!!
        assertEquals(true, d.getBoolean("appForeground"))
        assertEquals(1, d.getInt("capturedCount"))
        assertTrue(d.getLong("lastCaptureAt") > 0)
        // The activity is in the foreground, so no reminder was posted and promoCount stays 0.
        assertEquals(0, d.getInt("promoCount"))
        assertEquals(1, d.getInt("bufferSize"))
        assertEquals(WECHAT, d.getJSONArray("buffer").getJSONObject(0).getString("pkg"))
        assertEquals(true, d.getBoolean("notificationPermGranted"))
        assertEquals(true, d.getBoolean("listenerConnected"))
        assertTrue(d.getLong("lastConnectedAt") > 0)
        // Diagnostics only peeks, so the one notice is still there to drain.
        assertEquals(1, drain().size)
    }

    private companion object {
        const val WECHAT = "com.tencent.mm"
        const val ALIPAY = "com.eg.android.AlipayGphone"
    }
}
