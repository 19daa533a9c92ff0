/*
 * Tracks at most one group call at a time in two volatile fields. It sends group call signals as
 * WsMessage objects through MessagingClient on a background IO scope. Incoming invites become
 * either a direct activity launch or a full-screen call notification. handleIncomingInvite drops
 * repeat invites, and when this manager or CallManager is busy it replies with a leave signal.
 * Otherwise beginCall marks the call active before any UI appears. finishCall clears the state,
 * and cancelNotification removes the single notification that every invite shares.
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Singleton для управления состоянием групповых звонков.
 *
 * Сигнальные сообщения отправляются через MessagingClient.
 */
object GroupCallManager {

    /** Направление звонка (входящий/исходящий) */
    const val DIRECTION_IN = "in"
    const val DIRECTION_OUT = "out"

    /** Extras для Intent */
    const val EXTRA_GROUP_ID = "group_call_group_id"
    const val EXTRA_GROUP_NAME = "group_call_group_name"
    const val EXTRA_FROM_USER = "group_call_from_user"
    const val EXTRA_DIRECTION = "group_call_direction"

    /** Канал уведомлений */
    private const val CHANNEL_ID = "messapp_group_calls"
    private const val CHANNEL_NAME = "Групповые звонки"

    /** Текущий активный звонок */
    @Volatile
    var activeCallId: String? = null
        /**
         * Written only by beginCall and finishCall; volatile so that reads on any thread see the
         * latest value.
         */
        private set
    @Volatile
    var activeGroupId: Long? = null
        private set

    /**
     * Every invite notification uses this id, so a new invite replaces the previous one; the id
     * plus one is the decline broadcast's request code.
     */
    private const val NOTIFICATION_ID = 2202
    /**
     * SupervisorJob keeps one failed child from cancelling the scope for later sends.
     */
    private val signalScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Overwrites any current call without checking, so callers must test isBusy first, as
     * handleIncomingInvite does.
     */
    fun beginCall(callId: String, groupId: Long) {
        activeCallId = callId
        activeGroupId = groupId
    }

    /**
     * A null id always clears the state; otherwise only the matching call is cleared, so a late
     * finish for an older call leaves a newer one active.
     */
    fun finishCall(callId: String?) {
        if (callId == null || activeCallId == callId) {
            activeCallId = null
            activeGroupId = null
        }
    }

    fun isBusy(): Boolean = activeCallId != null

    fun newCallId(): String = CallManager.newCallId()

    fun send(
        context: Context,
        type: String,
        callId: String,
        groupId: Long?,
        target: String? = null,
        kind: String? = null,
        payload: String? = null,
        fromUser: String? = null,
        groupName: String? = null,
        waitForResponse: Boolean = true
    ) {
        val appContext = context.applicationContext
        // Without a session token nothing is sent and the method returns silently.
        val token = SessionManager(appContext).getToken() ?: return
        // The send runs asynchronously, so this method returns before the message goes out, and
        // callers never see a result or an error.
        signalScope.launch {
            try {
                // The target fills both toUser and target.
                val message = WsMessage(
                    type = type,
                    token = token,
                    fromUser = fromUser,
                    toUser = target,
                    groupId = groupId,
                    groupName = groupName,
                    callId = callId,
                    target = target,
                    kind = kind,
                    payload = payload
                )
                if (waitForResponse) {
                    MessagingClient.send(message)
                } else {
                    MessagingClient.sendNoWait(message)
                }
            } catch (_: Throwable) {
                // Ошибки отправки сигнала игнорируются.
            }
        }
    }

    fun handleIncomingInvite(context: Context, msg: WsMessage, appInForeground: Boolean) {
        val callId = msg.callId ?: return
        val groupId = msg.groupId ?: return
        val fromUser = msg.fromUser ?: return

        // A repeat invite for the call already active is ignored, so no second screen or
        // notification appears.
        if (activeCallId == callId) return

        // If a group call or a one-to-one call is already active, the invite is answered with a
        // leave signal without waiting for a response, and the active state is left unchanged.
        if (isBusy() || CallManager.isBusy()) {
            send(
                context = context,
                type = "group_call_leave",
                callId = callId,
                groupId = groupId,
                target = fromUser,
                fromUser = SessionManager(context).getUsername(),
                waitForResponse = false
            )
            return
        }

        // The call is marked active before the UI starts, so another invite arriving meanwhile is
        // treated as busy.
        beginCall(callId, groupId)
        if (appInForeground) {
            try {
                val i = GroupCallActivity.incomingIntent(context, msg)
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(i)
                // A successful launch skips the notification; if the launch throws, control falls
                // through to the notification.
                return
            } catch (_: Throwable) {
                // Если прямой старт Activity недоступен, остается full-screen уведомление.
            }
        }
        showIncomingNotification(context, msg)
    }

    fun showIncomingNotification(context: Context, msg: WsMessage) {
        val callId = msg.callId ?: return
        val groupId = msg.groupId ?: return
        val fromUser = msg.fromUser ?: return
        ensureChannel(context)
        val openIntent = GroupCallActivity.incomingIntent(context, msg).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        // A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent, so its extras
        // always come from the newest invite.
        val pi = PendingIntent.getActivity(
            context,
            NOTIFICATION_ID,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // The call id goes under CallManager's key, as GroupCallActivity reads it.
        val declineIntent = Intent(context, GroupCallDeclineReceiver::class.java).apply {
            action = GroupCallDeclineReceiver.ACTION_DECLINE
            putExtra(CallManager.EXTRA_CALL_ID, callId)
            putExtra(EXTRA_GROUP_ID, groupId)
            putExtra(EXTRA_FROM_USER, fromUser)
        }
        val declinePi = PendingIntent.getBroadcast(
            context,
            NOTIFICATION_ID + 1,
            declineIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val n = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_call_notification)
            .setContentTitle("Групповой звонок")
            .setContentText(
                msg.groupName?.takeIf(String::isNotBlank)?.let { "$it · $fromUser" }
                    ?: "Приглашение от $fromUser"
            )
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setOngoing(true)
            .setAutoCancel(false)
            .setContentIntent(pi)
            .setFullScreenIntent(pi, true)
            .addAction(0, "Отклонить", declinePi)
            .build()
        try {
            NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, n)
        } catch (_: Throwable) {
            // Ошибки показа уведомления игнорируются.
        }
    }

    fun cancelNotification(context: Context) {
        try {
            NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID)
        } catch (_: Throwable) {
        }
    }

    private fun ensureChannel(context: Context) {
        val mgr = context.getSystemService(NotificationManager::class.java) ?: return
        // An existing channel is left as it is and never updated.
        if (mgr.getNotificationChannel(CHANNEL_ID) != null) return
        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        val ch = NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Входящие групповые звонки"
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            enableVibration(true)
            // После первого создания канала настройки фиксируются в системе.
            vibrationPattern = longArrayOf(0, 600, 400, 600, 1_200)
            setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), attrs)
        }
        mgr.createNotificationChannel(ch)
    }
}
