/*
 * Sets up process-wide messaging behaviour: it starts repository initialisation, listens to the
 * incoming message flow, and reports app foreground and background changes to the server. Call
 * signals from the flow go to CallManager or GroupCallManager. The shared appInForeground flag,
 * set by process lifecycle callbacks, decides whether an incoming one-to-one call opens
 * CallActivity or only posts a notification. All work runs in one IO coroutine scope.
 */
package com.example.messapp

import android.app.Application
import android.content.Intent
import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class MessApp : Application() {

    /**
     * SupervisorJob keeps a failure in one launched child, such as init, from cancelling the
     * collector or the lifecycle reports.
     */
    private val appScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Written from lifecycle callbacks on the main thread and read by handleCallSignal on an IO
     * thread, so volatile is needed to see the latest value.
     */
    @Volatile
    private var appInForeground = false

    override fun onCreate() {
        super.onCreate()
        appScope.launch { ChatRepository.init(applicationContext) }

        // This is a separate launch, so collecting does not wait for ChatRepository.init to
        // finish; the two can run in either order.
        appScope.launch {
            MessagingClient.incomingFlow.collect { msg -> handleCallSignal(msg) }
        }

        ProcessLifecycleOwner.get().lifecycle.addObserver(
            object : DefaultLifecycleObserver {
                override fun onStart(owner: LifecycleOwner) {
                    appInForeground = true
                    appScope.launch {
                        // A transition that happens while disconnected is dropped, not queued.
                        // Send errors are caught and logged so they never reach the scope.
                        if (MessagingClient.isConnected()) {
                            runCatching {
                                MessagingClient.send(
                                    WsMessage(
                                        type = "app_foreground",
                                        token = SessionManager(this@MessApp).getToken()
                                    )
                                )
                            }.onFailure { Log.w("MessApp", "app_foreground failed: ${it.message}") }
                        }
                    }
                }

                override fun onStop(owner: LifecycleOwner) {
                    // The flag is cleared before the report coroutine starts, so any call arriving
                    // from now on gets a notification instead of an activity.
                    appInForeground = false
                    appScope.launch {
                        if (MessagingClient.isConnected()) {
                            runCatching {
                                MessagingClient.send(
                                    WsMessage(
                                        type = "app_background",
                                        token = SessionManager(this@MessApp).getToken()
                                    )
                                )
                            }.onFailure { Log.w("MessApp", "app_background failed: ${it.message}") }
                        }
                    }
                }
            })
    }

    private fun handleCallSignal(msg: WsMessage) {
        when (msg.type) {
            "call_incoming" -> handleIncomingCall(msg)
            "group_call_invite" -> GroupCallManager.handleIncomingInvite(this, msg, appInForeground)
            "group_call_end" -> {
                GroupCallManager.finishCall(msg.callId)
                // The notification is cancelled only if no group call is still active after this
                // one is finished.
                if (!GroupCallManager.isBusy()) GroupCallManager.cancelNotification(this)
            }
            "call_cancelled", "call_declined", "call_ended" -> {
                CallManager.finishCall(msg.callId)
                if (!CallManager.isBusy()) CallManager.cancelNotification(this)
            }
            else -> {}
        }
    }

    private fun handleIncomingCall(msg: WsMessage) {
        // Offers with no call id, no caller or a blank SDP are ignored silently, with no decline
        // sent.
        val callId = msg.callId ?: return
        val from = msg.fromUser ?: return
        if (msg.sdp.isNullOrBlank()) return
        // An active call in either manager counts as busy. A repeat offer for the current call is
        // ignored rather than declined.
        if (CallManager.isBusy() || GroupCallManager.isBusy()) {
            // Decline with "busy" unless this is the call already in progress
            if (CallManager.activeCallId != callId) {
                CallManager.sendSignal(this, "call_decline", from, callId, "busy")
            }
            return
        }
        // The call is registered before any UI is shown, so a second offer arriving meanwhile sees
        // the app as busy.
        CallManager.beginCall(callId, from)
        if (!appInForeground) {
            CallManager.showIncomingNotification(this, msg)
        } else {
            // If starting the activity from the application context throws, the call still rings
            // through a notification.
            runCatching {
                startActivity(
                    CallActivity.incomingIntent(this, msg).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }.onFailure { CallManager.showIncomingNotification(this, msg) }
        }
    }
}
