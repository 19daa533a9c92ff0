/*
 * Handles the decline action from an incoming-call notification. It ends the call locally and
 * clears the notification at once, then sends a call_decline message to the peer off the main
 * thread while the broadcast is kept alive.
 */
package com.example.messapp

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Обработчик действия «Отклонить» для входящего звонка.
 */
class CallDeclineReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION_DECLINE) return

        // Without both extras nothing is done, not even the local cleanup.
        val callId = intent.getStringExtra(CallManager.EXTRA_CALL_ID) ?: return
        val peer = intent.getStringExtra(CallManager.EXTRA_PEER) ?: return

        CallManager.finishCall(callId)
        CallManager.cancelNotification(context)

        val appContext = context.applicationContext
        // goAsync keeps the receiver alive past onReceive. The finish call in the finally block
        // releases it whether sending succeeds, throws, or is skipped for lack of a token.
        val pending = goAsync()

        CoroutineScope(Dispatchers.IO).launch {
            try {
                val session = SessionManager(appContext)
                val token = session.getToken()
                if (token != null) {
                    MessagingClient.send(WsMessage(type = "call_decline", toUser = peer, token = token, callId = callId, reason = "declined"))
                }
            } catch (_: Throwable) {
            } finally {
                pending.finish()
            }
        }
    }

    companion object {
        const val ACTION_DECLINE = "com.example.messapp.action.CALL_DECLINE"
    }
}
