/*
 * Listens to notifications posted anywhere on the device and keeps only those from packages the
 * bridge accepts. It joins each one's title and body text and hands the result to the bridge. The
 * first onCreate gives the bridge its application context and reloads the saved queue, so later
 * captures can be saved and reminders posted. The connection callbacks keep a readable flag and
 * time, and a disconnect asks the system to bind the service again.
 */
package com.alletia.mobile.noticapture

import android.content.ComponentName
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.util.Log

/**
 * 通知监听服务
 */
class NotificationCaptureService : NotificationListenerService() {

    companion object {
        private const val TAG = "NoticeCapture"

        // 运行时可观测状态（供诊断）
        @Volatile var listenerConnected: Boolean = false
            private set
        @Volatile var lastConnectedAt: Long = 0
            private set
    }

    override fun onCreate() {
        Log.d(TAG, "service created")
        // Only the first creation in a process restores the queue, because restoreBuffer appends
        // entries and a second restore would duplicate those already in memory.
        if (NotificationCaptureBridge.appContext == null) {
            NotificationCaptureBridge.appContext = applicationContext
            NotificationCaptureBridge.restoreBuffer()
        }
        super.onCreate()
    }

    override fun onDestroy() {
        Log.w(TAG, "service destroyed")
        listenerConnected = false
        super.onDestroy()
    }

    override fun onListenerConnected() {
        Log.d(TAG, "listener connected")
        listenerConnected = true
        lastConnectedAt = System.currentTimeMillis()
        super.onListenerConnected()
    }

    /**
     * 监听断开后主动 requestRebind 让系统重新拉起我们
     */
    override fun onListenerDisconnected() {
        Log.w(TAG, "listener disconnected, requesting rebind")
        listenerConnected = false
        try {
            // A rebind failure is only logged, so super still runs.
            requestRebind(ComponentName(this, NotificationCaptureService::class.java))
        } catch (e: Exception) {
            Log.e(TAG, "requestRebind failed", e)
        }
        super.onListenerDisconnected()
    }

    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        try {
            val pkg = sbn?.packageName ?: return
            if (!NotificationCaptureBridge.isTarget(pkg)) return

            val extras = sbn.notification?.extras ?: return
            // BigText 长文本优先，否则退回普通正文
            val title = (extras.getCharSequence("android.title.big")
                ?: extras.getCharSequence("android.title"))?.toString().orEmpty()
            val bigText = extras.getCharSequence("android.bigText")?.toString().orEmpty()
            // A non-blank big text replaces the short text instead of being added to it, and the
            // title stays in front. For example, title "X" with a blank big text and the text "付款
            // ¥3" gives "X\n付款 ¥3".
            val text = if (bigText.isNotBlank()) bigText
                else extras.getCharSequence("android.text")?.toString().orEmpty()
            val combined = if (text.isEmpty()) title else "$title\n$text"
            // Notices whose title and text are both blank are dropped before they are counted or
            // queued.
            if (combined.isBlank()) return

            Log.d(TAG, "captured: pkg=$pkg title=${title.take(30)} bigText=${bigText.take(60)} text=${text.take(60)}")
            // The post time goes on to set the reminder's shown time and its notification id.
            NotificationCaptureBridge.onNoticeCaptured(pkg, combined, sbn.postTime)
        } catch (e: Exception) {
            // Any error in handling one notice is logged here and not passed back to the
            // framework.
            Log.e(TAG, "onNotificationPosted error", e)
        }
    }
}
