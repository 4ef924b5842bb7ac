/*
 * Holds the process-wide state that links the notification listener service to the plugin. Each
 * captured notice is counted, added to a bounded in-memory queue, saved to shared preferences as
 * JSON, and pushed to the plugin if one is set. When the app is not in the foreground and the text
 * passes a keyword and amount filter, it also posts its own high-priority notification that opens
 * the app. appContext must be set before saving, restoring or posting can happen; until then those
 * steps return early. The plugin side later takes the queue with drainBuffer, which empties it and
 * removes the saved copy.
 */
package com.alletia.mobile.noticapture

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.service.notification.NotificationListenerService
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import com.google.gson.Gson
import kotlin.collections.ArrayDeque

/**
 * 静态单例：Service 捕获回调的跨组件中转枢纽
 */
object NotificationCaptureBridge {
    private const val TAG = "NoticeCapture"
    private const val PREFS_NAME = "notice_capture_buffer"
    private const val PREFS_KEY = "buffer_json"
    /**
     * Once the queue holds 20 entries, the oldest is dropped before the next one is added, and
     * restoreBuffer stops loading at this count.
     */
    private const val BUFFER_MAX = 20

    data class CapturedNotice(
        val pkg: String,
        val text: String,
        val postedAt: Long,
    )

    // ── 运行时状态（供诊断读取）───────────────
    // App 前台标志 — 前台时跳过 Service 侧提醒
    @Volatile var appForeground: Boolean = false
    // 捕获到的目标通知次数
    @Volatile var diagCapturedCount: Int = 0
    @Volatile var diagLastCaptureAt: Long = 0
    // 提醒通知相关
    @Volatile var diagPromoCount: Int = 0
    /**
     * Holds the text of the latest failure from either posting or requestRebindNow, so its source
     * can be either one; a later success does not reset it here.
     */
    @Volatile var diagPromoLastError: String = ""
    @Volatile var diagPromoSkipNoPerm: Int = 0
    // requestRebind 历史
    @Volatile var diagRebindCount: Int = 0
    @Volatile var diagLastRebindAt: Long = 0

    /**
     * Every access in this object synchronizes on this queue, and the oldest entry sits at the
     * front.
     */
    private val buffer = ArrayDeque<CapturedNotice>()

    // Plugin 实例（若已注入，捕获后直接回调 pushFromService）
    @Volatile var pluginRef: NoticeCapturePlugin? = null

    /**
     * The service's onCreate sets this only while it is still null. While it is null, saving,
     * restoring and posting return early, and the permission check is skipped.
     */
    @Volatile var appContext: Context? = null

    private val TARGET_PACKAGES = setOf(
        "com.tencent.mm",           // 微信
        "com.eg.android.AlipayGphone", // 支付宝
    )

    fun isTarget(pkg: String) = pkg in TARGET_PACKAGES

    // 支付关键字：命中任一且无噪声词才可能是真交易
    private val PAY_KEYWORDS = listOf(
        "支出", "收入", "付款", "收款", "支付", "到账", "转账",
    )

    // 噪声关键字：命中任一即判定不是真交易
    private val NOISE_KEYWORDS = listOf(
        // 活动/返款/推广类
        "退款", "红包", "提现", "充值", "花呗还款", "出账",
        "本月应还", "还款提醒", "账单提醒",
        "收益发放", "余额宝", "给你转账了", "转账给你",
        // 安全/营销类
        "验证码", "物流", "快递", "取件",
        "登录", "冻结", "风险", "蚂蚁森林", "蚂蚁庄园",
        // 月报 / 年度账单
        "月报", "年度账单",
        // 积分/会员/活动
        "积分兑换", "会员", "抽取", "抽奖", "可抽", "摇一摇", "刮奖", "大转盘",
    )

    // 金额正则：带货币符号 + 数字，或 数字 + 元
    private val AMOUNT_RE = Regex("""[¥￥]\s*[0-9]|[0-9]+(?:\.[0-9]{1,2})?\s*元""")

    /**
     * Reads the secure setting that lists enabled listeners as colon-separated flattened component
     * names, and compares each one with this app's service. A missing setting or any exception
     * gives false.
     */
    fun isListenerEnabled(activity: Activity): Boolean {
        return try {
            val cn = ComponentName(
                activity,
                NotificationCaptureService::class.java
            )
            val enabled = Settings.Secure.getString(
                activity.contentResolver,
                "enabled_notification_listeners"
            ) ?: return false
            enabled.split(":").any {
                ComponentName.unflattenFromString(it) == cn
            }
        } catch (e: Exception) {
            Log.e(TAG, "isListenerEnabled error", e)
            false
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException for an unknown package, and only that exception
     * is turned into false.
     */
    fun isAppInstalled(activity: Activity, pkg: String): Boolean {
        return try {
            activity.packageManager.getPackageInfo(pkg, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * 主动请求系统重新绑定监听服务
     */
    fun requestRebindNow(activity: Activity): Boolean {
        return try {
            val cn = ComponentName(activity, NotificationCaptureService::class.java)
            NotificationListenerService.requestRebind(cn)
            // The counter and time are updated only if requestRebind returned without throwing.
            diagRebindCount++
            diagLastRebindAt = System.currentTimeMillis()
            Log.w(TAG, "requestRebind issued from plugin")
            true
        } catch (e: Exception) {
            diagPromoLastError = "rebind: ${e.javaClass.simpleName}: ${e.message ?: "unknown"}"
            Log.e(TAG, "requestRebind failed", e)
            false
        }
    }

    /** 检查本 App 是否允许发送通知（areNotificationsEnabled） */
    fun isNotificationPermGranted(ctx: Context): Boolean =
        NotificationManagerCompat.from(ctx).areNotificationsEnabled()

    /**
     * Queueing, saving and the plugin push happen on every call before any filter runs. Only the
     * reminder notification depends on the foreground flag, the payment test and the permission.
     */
    fun onNoticeCaptured(pkg: String, text: String, postedAt: Long) {
        diagCapturedCount++
        diagLastCaptureAt = System.currentTimeMillis()
        synchronized(buffer) {
            // With 20 entries queued, removeFirst drops the oldest, so the size is still 20 after
            // addLast.
            if (buffer.size >= BUFFER_MAX) buffer.removeFirst()
            buffer.addLast(CapturedNotice(pkg, text, postedAt))
        }
        persistBuffer()
        Log.d(TAG, "captured: pkg=$pkg text=${text.take(50)}")
        // 投递给 Plugin（若已注入则实时回调）
        pluginRef?.pushFromService(pkg, text, postedAt)

        // App 前台时跳过
        if (appForeground) return

        // 只对"疑似真支出"发提醒，避免活动/返款/推销轰炸
        if (!looksLikePayment(text)) return

        // 通知权限检查
        appContext?.let { ctx ->
            if (!isNotificationPermGranted(ctx)) {
                diagPromoSkipNoPerm++
                Log.w(TAG, "capture notification skipped: POST_NOTIFICATIONS not granted")
                // Because let is inline, this returns from onNoticeCaptured itself.
                return
            }
        }
        postCaptureNotification(pkg, text, postedAt)
    }

    /**
     * All three tests must pass: at least one pay keyword, no noise keyword, and an amount match.
     * For example, "付款 ¥12.50" passes, while "红包 收款 ¥5" fails on the noise word 红包.
     */
    private fun looksLikePayment(text: String): Boolean {
        if (PAY_KEYWORDS.none { text.contains(it) }) return false
        if (NOISE_KEYWORDS.any { text.contains(it) }) return false
        // The regex matches anywhere in the text: a currency sign followed by a digit, or digits
        // followed by 元.
        return AMOUNT_RE.containsMatchIn(text)
    }

    /** 后台收到支付通知后弹一条系统通知引导开 App */
    private fun postCaptureNotification(pkg: String, text: String, postedAt: Long) {
        // A null context is recorded as the last error rather than thrown.
        val ctx = appContext ?: run {
            diagPromoLastError = "appContext is null (service onCreate not run?)"
            Log.e(TAG, "postCaptureNotification skipped: appContext null")
            return
        }
        try {
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // Android 8+ 必须先创建 channel
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // This runs on every post; creating a channel whose id already exists does not add
                // a second channel.
                val channel = NotificationChannel(
                    "xiaoyi_notice_capture",
                    "支付记账提醒",
                    NotificationManager.IMPORTANCE_HIGH,
                ).apply {
                    description = "检测到微信/支付宝支付时提醒记账"
                }
                nm.createNotificationChannel(channel)
            }

            val appName = ctx.applicationInfo.loadLabel(ctx.packageManager).toString()
            // Any package name containing "tencent" is labelled 微信, and every other package is
            // labelled 支付宝.
            val srcText = if (pkg.contains("tencent")) "微信" else "支付宝"

            val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // This id must match the channel created above, or the notification has no channel
                // to go to.
                Notification.Builder(ctx, "xiaoyi_notice_capture")
            } else {
                @Suppress("DEPRECATION")
                Notification.Builder(ctx).setPriority(Notification.PRIORITY_HIGH)
            }

            builder
                .setContentTitle("$appName · 检测到${srcText}交易")
                .setContentText(text.take(60))
                .setStyle(Notification.BigTextStyle().bigText(text))
                // 用 launcher 图标，找不到时退回系统图标
                .setSmallIcon(
                    ctx.resources.getIdentifier("ic_launcher", "mipmap", ctx.packageName)
                        .takeIf { it != 0 } ?: android.R.drawable.ic_dialog_info
                )
                .setAutoCancel(true)
                .setWhen(postedAt)

            // 点击通知 → 拉起 App（FLAG_IMMUTABLE 是 Android 12+ 要求）
            ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)?.let { intent ->
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
                // Request code 1001 is fixed, so FLAG_UPDATE_CURRENT makes each new post update
                // the same pending intent rather than add another.
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                    (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_IMMUTABLE else 0)
                builder.setContentIntent(
                    PendingIntent.getActivity(ctx, 1001, intent, flags)
                )
            }

            // The id comes from the millisecond remainder of postedAt, so it falls in 2001..2999.
            // For example, a time ending in 234 ms gives 2235, and two notices with the same
            // remainder replace each other.
            nm.notify((postedAt % 1000).toInt() + 2001, builder.build())
            diagPromoCount++
            Log.d(TAG, "capture notification posted (app in background)")
        } catch (e: Exception) {
            diagPromoLastError = "${e.javaClass.simpleName}: ${e.message ?: "unknown"}"
            Log.e(TAG, "postCaptureNotification failed", e)
        }
    }

    fun persistBuffer() {
        val ctx = appContext ?: return
        try {
            // The copy is taken under the lock, so Gson serializes a fixed list and the preference
            // write runs without holding the lock.
            val snapshot = synchronized(buffer) { buffer.toList() }
            val json = Gson().toJson(snapshot)
            ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString(PREFS_KEY, json).apply()
        } catch (e: Exception) {
            Log.e(TAG, "persistBuffer failed", e)
        }
    }

    fun restoreBuffer() {
        val ctx = appContext ?: return
        try {
            val json = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(PREFS_KEY, null) ?: return
            // Saved entries are appended after any already in memory, and loading stops at 20, so
            // the later saved entries can be left out.
            val arr: Array<CapturedNotice> = Gson().fromJson(json, Array<CapturedNotice>::class.java)
            synchronized(buffer) {
                for (item in arr.toList()) {
                    if (buffer.size >= BUFFER_MAX) break
                    buffer.addLast(item)
                }
            }
            if (arr.isNotEmpty()) {
                // This logs the number of saved entries, which can be more than the number
                // actually added.
                Log.d(TAG, "restored ${arr.size} notices from disk")
            }
        } catch (e: Exception) {
            Log.e(TAG, "restoreBuffer failed", e)
        }
    }

    fun drainBuffer(): List<CapturedNotice> {
        // The copy and the clear happen in one locked block, so a concurrent capture ends up
        // either in the result or in the emptied queue.
        val result = synchronized(buffer) {
            val copy = buffer.toList()
            buffer.clear()
            copy
        }
        // The saved copy is removed only when something was drained, and errors while removing it
        // are ignored.
        if (result.isNotEmpty()) {
            try {
                appContext?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    ?.edit()?.remove(PREFS_KEY)?.apply()
            } catch (_: Exception) {}
        }
        return result
    }

    fun bufferPeekSize(): Int = synchronized(buffer) { buffer.size }

    /**
     * Returns a copy without emptying the queue, unlike drainBuffer.
     */
    fun bufferPeek(): List<CapturedNotice> = synchronized(buffer) { buffer.toList() }
}
