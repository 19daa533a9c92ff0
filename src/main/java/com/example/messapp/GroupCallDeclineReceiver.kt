/*
 * Handles the decline action from a group-call notification: it ends the call locally, removes the
 * notification, then sends group_call_leave from the session user back to the caller.
 */
package com.example.messapp

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Сброс группового вызова из уведомления. */
class GroupCallDeclineReceiver : BroadcastReceiver() {

    companion object {
        const val ACTION_DECLINE = "com.example.messapp.action.GROUP_CALL_DECLINE"
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION_DECLINE) return
        // Without a call id nothing happens; a missing or non-positive group id becomes null.
        val callId = intent.getStringExtra(CallManager.EXTRA_CALL_ID) ?: return
        val groupId = intent.getLongExtra(GroupCallManager.EXTRA_GROUP_ID, -1L).takeIf { it > 0 }
        val from = intent.getStringExtra(GroupCallManager.EXTRA_FROM_USER)
        GroupCallManager.finishCall(callId)
        GroupCallManager.cancelNotification(context)
        val session = SessionManager(context)
        GroupCallManager.send(
            context = context,
            type = "group_call_leave",
            callId = callId,
            groupId = groupId,
            fromUser = session.getUsername(),
            target = from
        )
    }
}
