/*
 * Holds the process-wide current call in two volatile fields, sends call signals in the background
 * and manages the incoming-call notification. beginCall sets the call id and peer, finishCall
 * clears them only for a matching or null id, and isBusy reads the call id.
 * showIncomingNotification creates the channel on first use, then posts one notification under a
 * fixed id that opens CallActivity or broadcasts a decline. cancelNotification removes that same
 * id.
 */
package com.example.messapp

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Хранилище состояния звонка на уровне процесса: активный callId и собеседник.
 * Плюс фоновая отправка сигналов звонка и уведомление о входящем звонке.
 */
object CallManager {

    /** callId текущего звонка. */
    @Volatile var activeCallId: String? = null
        /**
         * The setter is private, so only beginCall and finishCall change the active call.
         */
        private set

    /** username собеседника текущего звонка. */
    @Volatile var activePeer: String? = null
        private set

    /** Скоуп для фоновых сигналов. */
    private val signalScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Returns a random UUID string, so every call gets a different id.
     */
    fun newCallId(): String = UUID.randomUUID().toString()

    /** Назначает активный звонок. */
    fun beginCall(callId: String, peer: String) {
        activeCallId = callId
        activePeer = peer
    }

    /** Сбрасывает состояние, только если callId не задан или совпадает с активным
     *  (сигнал о другом звонке не затрёт активный разговор). */
    fun finishCall(callId: String?) {
        // With "A" active, finishCall("B") leaves "A" in place. finishCall(null) always clears.
        if (callId == null || activeCallId == callId) {
            activeCallId = null
            activePeer = null
        }
    }

    /** Идёт ли сейчас любой звонок. */
    fun isBusy(): Boolean = activeCallId != null

    /**
     * Фоновый сигналинг без Activity/WebRTC. Читает токен из SessionManager;
     * молча пропускает, если токена нет. Запускается в собственном скоупе, ошибки игнорируются.
     */
    fun sendSignal(context: Context, type: String, peer: String, callId: String, reason: String? = null) {
        // With no stored token it returns before launching anything, so no signal is sent and the
        // caller is not told.
        val token = SessionManager(context.applicationContext).getToken() ?: return
        // SupervisorJob keeps one failed send from cancelling the scope, and runCatching swallows
        // any error from send.
        signalScope.launch {
            runCatching {
                MessagingClient.send(
                    WsMessage(type = type, toUser = peer, token = token, callId = callId, reason = reason)
                )
            }
        }
    }

    // ----- Статус-бар входящего звонка (heads-up) -----
    private const val CHANNEL_ID = "messapp_calls"
    private const val CHANNEL_NAME = "Звонки"
    private const val NOTIFICATION_ID = 2201
    const val EXTRA_CALL_ID = "call_id"
    const val EXTRA_PEER = "call_peer"
    const val EXTRA_DISPLAY_NAME = "call_display_name"
    const val EXTRA_AVATAR_URL = "call_avatar_url"
    const val EXTRA_PROFILE_COLOR = "call_profile_color"
    const val EXTRA_SDP = "call_sdp"
    const val EXTRA_SDP_TYPE = "call_sdp_type"

    /** Показывает статус-бар HeadsUp-уведомление для входящего звонка. Тап/full-screen intent
     *  открывают CallActivity (fullScreen). Кнопка «Отклонить» — пасс через BroadcastReceiver. */
    fun showIncomingNotification(context: Context, msg: WsMessage) {
        // A message without callId or fromUser returns without showing anything.
        val callId = msg.callId ?: return
        val peer = msg.fromUser ?: return
        ensureChannel(context)
        // full-screen intent на CallActivity: на локскрине поднимает экран; в фоне разворачивает.
        val callIntent = CallActivity.incomingIntent(context, msg).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        // The fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes
        // its extras for each new incoming call. FLAG_IMMUTABLE keeps the receiver from altering
        // the intent.
        val openPending = PendingIntent.getActivity(
            context, NOTIFICATION_ID, callIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // Кнопка отклонения — через CallDeclineReceiver.
        val declineIntent = Intent(context, CallDeclineReceiver::class.java).apply {
            // The intent targets CallDeclineReceiver by class. The callId and peer extras tell the
            // receiver which call to decline.
            action = CallDeclineReceiver.ACTION_DECLINE
            putExtra(EXTRA_CALL_ID, callId)
            putExtra(EXTRA_PEER, peer)
        }
        // The decline broadcast has its own request code, and its extras are refreshed for each
        // call.
        val declinePending = PendingIntent.getBroadcast(
            context, 2202, declineIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // setOngoing with autoCancel off means the user cannot swipe the notification away and a
        // tap does not remove it. It stays until cancelNotification runs.
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_call_notification)
            .setContentTitle("Входящий звонок")
            .setContentText(msg.displayName ?: peer)
            // Heads-up: канал IMPORTANCE_HIGH + fullScreenIntent + максимальный приоритет.
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setOngoing(true)
            .setAutoCancel(false)
            .setContentIntent(openPending)
            .setFullScreenIntent(openPending, true)
            .addAction(0, "Отклонить", declinePending)
            .build()
        try {
            // The fixed NOTIFICATION_ID makes a second incoming call replace the first
            // notification instead of stacking. If notify throws, the call flow continues without
            // a notification.
            NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
        } catch (_: Throwable) { /* ошибки показа уведомления тихо пропускаем */ }
    }

    /** Убирает статус-бар уведомление о входящем звонке. */
    fun cancelNotification(context: Context) {
        // Removes the notification by the same fixed id, and errors are ignored.
        runCatching { NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID) }
    }

    private fun ensureChannel(context: Context) {
        // Without a NotificationManager no channel is created, but showIncomingNotification still
        // tries to notify.
        val mgr = context.getSystemService(NotificationManager::class.java) ?: return
        // An existing channel is left untouched, so changes to the settings below do not reach
        // devices where the channel already exists.
        if (mgr.getNotificationChannel(CHANNEL_ID) != null) return
        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
        // IMPORTANCE_HIGH lets notifications on this channel appear as heads-up.
        val ch = NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH).apply {
            description = "Входящие аудиозвонки"
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            enableVibration(true)
            // The pattern waits 0 ms, vibrates 600, pauses 400, vibrates 600, then pauses 1200.
            vibrationPattern = longArrayOf(0, 600, 400, 600, 1200)
            // Звук канала — стандартный рингтон входящего звонка.
            setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), attrs)
        }
        mgr.createNotificationChannel(ch)
    }

    // Направление звонка для CallActivity.
    const val DIRECTION_IN = "in"
    const val DIRECTION_OUT = "out"
    /**
     * EXTRA_DIRECTION is the intent key, and DIRECTION_IN and DIRECTION_OUT are its two values.
     */
    const val EXTRA_DIRECTION = "call_direction"
}
