/*
 * Group calls and push. A call started from the group chat, invites on screen or as a
 * notification, the mesh signalling with a member who runs a GroupCallSession of his own, and the
 * push service's token and group-call data pushes; then ICE buffering, the repeat/busy invite
 * branches and the per-peer volume.
 */
package com.example.messapp

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.SeekBar
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.messaging.RemoteMessage
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GroupCallTest {
    /**
     * Each test starts from a reset state, signed in as alice, with the app treated as
     * backgrounded. Tests that need the foreground path switch it on themselves.
     */
    @Before fun setUp() { resetAll(); signIn("alice"); appForeground(false) }
    /**
     * Putting the app back to the background here keeps a foreground flag set by one test from
     * changing how invites are delivered in the next test.
     */
    @After fun tearDown() { closeActivities(); appForeground(false) }

    /** A member's own engine; its signals go through [via] to the server, or wait in [sent]. */
    private class Engine(val name: String, val via: Peer? = null, val callId: String = "") : GroupCallSession.Listener {
        /**
         * The session is created and started as soon as the engine is constructed, with the engine
         * as its listener. Every ensurePeer or handleSignal call made on it later reports outgoing
         * signals through onSignal.
         */
        val session = GroupCallSession(app, this).apply { start() }
        /**
         * Each entry is (target user, signal kind, payload). Entries are recorded only when no
         * relay peer is given.
         */
        val sent = mutableListOf<Triple<String, String, String>>()
        override fun onSignal(target: String, kind: String, payload: String) {
            // Without a relay, signals wait in sent. The test then either hands them over with
            // pass or reads them directly, as iceWaitsForTheRemoteDescription does.
            if (via == null) sent += Triple(target, kind, payload)
            else via.send(WsMessage(type = "group_call_signal", callId = callId, groupId = 1, target = target, kind = kind, payload = payload))
        }
        /**
         * ensurePeer is used here as a lookup of the existing connection to the user. Passing
         * initiateOffer as false keeps the call from starting an offer, and the !! fails the test
         * if no peer comes back.
         */
        fun peer(user: String) = session.ensurePeer(user, user, initiateOffer = false)!!
        /** Applies the next [n] signals the server relays to this member. */
        fun take(n: Int) = repeat(n) {
            // The filter on callId skips relayed signals that belong to other calls. The server
            // must fill fromUser, kind and payload, or the !! below fails.
            val s = via!!.awaitPush("group_call_signal") { it.callId == callId }
            session.handleSignal(s.fromUser!!, s.kind!!, s.payload!!)
        }
        /** Hands [to] what this engine has sent it so far. */
        fun pass(to: Engine) {
            waitUntil { true }
            // Only signals addressed to the given engine are delivered, in the order they were
            // produced. Signals meant for other engines stay queued for a later pass.
            sent.filter { it.first == to.name }.forEach { to.session.handleSignal(name, it.second, it.third) }
            // Delivered signals are removed so that a second pass to the same engine does not
            // apply them twice.
            sent.removeAll { it.first == to.name }
        }
    }

    /**
     * This is the Robolectric shadow of the system NotificationManager. The tests use it to look
     * up posted or cancelled notifications by id.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * The server relays this to alice as an invite from boris to call id in group 1, named
     * Команда.
     */
    private fun invite(peer: Peer, id: String) =
        peer.send(WsMessage(type = "group_call_invite", callId = id, groupId = 1, groupName = "Команда", fromUser = "boris"))
    /**
     * nextStartedActivity removes the intent from Robolectric's queue when it is read. The intent
     * is therefore captured inside the polling condition rather than read a second time
     * afterwards.
     */
    private fun started(): Intent {
        var next: Intent? = null
        waitUntil(message = "call screen") { shadowOf(app as Application).nextStartedActivity?.also { next = it } != null }
        return next!!
    }
    /**
     * Runs GroupCallActivity through its full setup lifecycle with the given intent.
     */
    private fun screen(intent: Intent) = controller(GroupCallActivity::class.java, intent).setup().get()
    /**
     * Returns the item view at an adapter position of the participant grid.
     */
    private fun GroupCallActivity.row(pos: Int): View {
        val grid = findViewById<RecyclerView>(R.id.groupParticipants)
        // The grid is measured and laid out at a fixed 1080x1920 size so that RecyclerView creates
        // view holders for its rows. Otherwise findViewHolderForAdapterPosition below would return
        // null.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        grid.layout(0, 0, 1080, 1920)
        return grid.findViewHolderForAdapterPosition(pos)!!.itemView
    }
    private fun candidate(payload: String) = "a=" + Json.parseToJsonElement(payload).jsonObject["sdp"]!!.jsonPrimitive.content

    @Test
    fun groupCallFromTheGroupChatRunsTheMeshAndEnds() {
        connectApp()
        val boris = Peer.login("boris")
        // IS_GROUP and GROUP_ID 1 make the chat's call button start a group call for Команда.
        val chat = controller(ChatActivity::class.java, Intent(app, ChatActivity::class.java)
            .putExtra("USERNAME", "Команда").putExtra("DISPLAY_NAME", "Команда").putExtra("IS_GROUP", true).putExtra("GROUP_ID", 1L)).setup().get()
        chat.click(R.id.buttonCall)
        // The intent started by the call button is driven through the lifecycle to get the live
        // call screen.
        val call = screen(shadowOf(chat).nextStartedActivity)
        val invite = boris.awaitPush("group_call_invite")
        // The invite boris receives must carry the same call id that GroupCallManager registered
        // as active, alice as sender, and the group name.
        assertEquals(listOf(GroupCallManager.activeCallId, "alice", "Команда"), listOf(invite.callId, invite.fromUser, invite.groupName))
        val b = Engine("boris", boris, invite.callId!!)
        // The reply to boris's join lists the members already in the call, which is only alice at
        // this point.
        assertEquals(listOf("alice"), boris.send(WsMessage(type = "group_call_join", callId = b.callId, groupId = 1)).groupMembers)
        // Boris offers to alice, so alice's session is the side that answers. take(2) then applies
        // the next two signals the server relays from alice.
        b.session.ensurePeer("alice", "alice", initiateOffer = true)
        b.take(2)
        waitUntil(message = "boris connected") { call.row(1).text(R.id.participantState) == "В звонке" }
        assertEquals("Участников: 2", call.text(R.id.groupCallStatus))
        assertEquals(View.VISIBLE, call.row(1).findViewById<View>(R.id.participantVideo).visibility)
        val grid = call.findViewById<RecyclerView>(R.id.groupParticipants)
        // Recycling a holder and then binding it again must initialise its video view a second
        // time. The private "initialized" flag, read through peek, checks that.
        val holder = grid.findViewHolderForAdapterPosition(1) as GroupCallAdapter.ParticipantViewHolder
        (grid.adapter as GroupCallAdapter).apply { onViewRecycled(holder); onBindViewHolder(holder, 1) }
        assertEquals(true, holder.itemView.findViewById<View>(R.id.participantVideo).peek("initialized"))

        val session = call.peek("session") as GroupCallSession
        // Looks up alice's existing connection to boris. Its remote audio track is the object the
        // volume controls act on.
        val remote = session.ensurePeer("boris", "boris", false)!!.remoteAudio!!
        // The first tap mutes boris for alice only, which brings his track volume to 0. The second
        // tap below unmutes him.
        call.row(1).findViewById<View>(R.id.participantMute).performClick()
        assertEquals(0.0, remote.volume, 1e-9)
        call.row(1).findViewById<View>(R.id.participantMute).performClick()
        // With keyProgressIncrement set to 40, a single DPAD_LEFT press moves the bar down by 40.
        // The assertion expects the resulting volume to be 0.6.
        val volume = call.row(1).findViewById<SeekBar>(R.id.participantVolume).apply { keyProgressIncrement = 40 }
        volume.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT))
        assertEquals(0.6, remote.volume, 1e-9)
        // Screen sharing starts an activity for result. Returning RESULT_OK to it stands for the
        // user granting capture, after which the label switches and a track is attached to the
        // video sender toward boris.
        call.click(R.id.buttonGroupScreen)
        shadowOf(call).receiveResult(shadowOf(call).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent())
        assertEquals("Остановить", call.text(R.id.groupScreenLabel))
        assertTrue(session.ensurePeer("boris", "boris", false)!!.videoTransceiver.sender.track() != null)

        // Once the server relays boris's leave, the participant count drops back to 1.
        boris.send(WsMessage(type = "group_call_leave", callId = b.callId, groupId = 1))
        waitUntil(message = "boris dropped") { call.text(R.id.groupCallStatus) == "Участников: 1" }
        // Ending the call locally finishes the screen, sends group_call_end to the others for this
        // call id, and clears activeCallId.
        call.click(R.id.buttonGroupEnd)
        assertTrue(call.isFinishing)
        boris.awaitPush("group_call_end") { it.callId == b.callId }
        assertNull(GroupCallManager.activeCallId)
    }

    @Test
    fun inviteOpensTheScreenInTheForegroundOrANotificationInTheBackground() {
        connectApp()
        // In the foreground, an invite opens the call screen directly instead of posting a
        // notification.
        appForeground(true)
        val boris = Peer.login("boris")
        invite(boris, "g1")
        val call = screen(started())
        assertEquals("Приглашение от boris", call.text(R.id.groupCallStatus))
        val b = Engine("boris", boris, "g1")
        // Accepting makes alice's session signal boris. take(2) applies the first two signals the
        // server relays from her.
        call.click(R.id.buttonGroupAccept)
        b.take(2)
        waitUntil(message = "connected") { call.row(1).text(R.id.participantState) == "В звонке" }
        boris.send(WsMessage(type = "group_call_end", callId = "g1", groupId = 1))
        // The call must be both finished and released by GroupCallManager before the background
        // part of the test reuses boris's invites.
        waitUntil(message = "ended") { call.isFinishing && !GroupCallManager.isBusy() }

        appForeground(false)
        invite(boris, "g2")
        // In the background the same kind of invite posts notification 2202 instead of starting an
        // activity.
        waitUntil(message = "notification") { notifications.getNotification(2202) != null }
        val n = notifications.getNotification(2202)
        // The notification text joins the group name and the inviter with " · ".
        assertEquals("Команда · boris", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // Firing the decline action's PendingIntent must send a leave for g2 on alice's behalf,
        // cancel the notification, and leave no call active.
        n.actions.single { it.title == "Отклонить" }.actionIntent.send()
        assertEquals("alice", boris.awaitPush("group_call_leave") { it.callId == "g2" }.fromUser)
        assertNull(notifications.getNotification(2202))
        assertNull(GroupCallManager.activeCallId)
    }

    @Test
    fun pushTokenIsRegisteredAndGroupCallPushesEnterTheApp() {
        appForeground(true)
        // The service is built through Robolectric so that its create lifecycle has run. Its
        // callbacks are then invoked directly, as the push system would call them.
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        // A new token is first stored in the session. It reaches the server for alice once the app
        // connects.
        service.onNewToken("fcm-token-7")
        assertEquals("fcm-token-7", SessionManager(app).getFcmToken())
        connectApp()
        assertEquals("fcm-token-7", serverState.user("alice")!!.fcmToken)

        // Wraps string pairs into a RemoteMessage built from a Bundle. This is the data-only form
        // that push payloads arrive in.
        fun push(vararg data: Pair<String, String>) =
            service.onMessageReceived(RemoteMessage(Bundle().apply { data.forEach { putString(it.first, it.second) } }))
        // In the foreground an invite push starts the call screen. The call id travels under
        // CallManager.EXTRA_CALL_ID, and the group id string "1" arrives as the Long 1.
        push("type" to "group_call_invite", "callId" to "g9", "groupId" to "1", "groupName" to "Команда", "fromUser" to "boris")
        val intent = started()
        assertEquals("g9" to 1L, intent.getStringExtra(CallManager.EXTRA_CALL_ID) to intent.getLongExtra(GroupCallManager.EXTRA_GROUP_ID, 0))
        val call = screen(intent)
        assertEquals("Приглашение от boris", call.text(R.id.groupCallStatus))
        // An end push for the same call id closes the screen and frees GroupCallManager, just as a
        // socket end event does.
        push("type" to "group_call_end", "callId" to "g9", "groupId" to "1")
        waitUntil(message = "ended by push") { call.isFinishing && !GroupCallManager.isBusy() }
    }

    @Test
    fun iceWaitsForTheRemoteDescription() {
        // These engines have no relay, so their signals collect in sent and are handed over by
        // hand.
        val a = Engine("a")
        val b = Engine("b")
        a.session.ensurePeer("b", "b", initiateOffer = true)
        // a produces exactly an offer and one ICE candidate. The destructuring below relies on the
        // offer being sent first.
        waitUntil { a.sent.size == 2 }
        val (offer, aIce) = a.sent.map { it.third }
        // b gets the candidate before the offer. It must hold the candidate back and apply it once
        // the offer sets the remote description, as the assertion below checks.
        b.session.handleSignal("a", "ice", aIce)
        b.session.handleSignal("a", "offer", offer)
        waitUntil { b.sent.size == 2 }
        assertTrue(candidate(aIce) in b.peer("a").pc.remoteDescription!!.description)

        val (answer, bIce) = b.sent.map { it.third }
        a.session.handleSignal("b", "ice", bIce)
        // On a's side the candidate also arrives first. With no answer applied yet, there is no
        // remote description to add it to.
        assertNull(a.peer("b").pc.remoteDescription)
        a.session.handleSignal("b", "answer", answer)
        // The held candidate shows up in the remote description only after the answer is applied.
        // waitUntil is used because this may not happen within the handleSignal call itself.
        waitUntil(message = "kept candidate") { a.peer("b").pc.remoteDescription?.description?.contains(candidate(bIce)) == true }
        // A candidate that arrives after the remote description is set goes in immediately, so a
        // plain assert suffices.
        val late = """{"sdp":"candidate:7 1 udp 1 127.0.0.1 5000 typ host","sdpMid":"0","sdpMLineIndex":0}"""
        a.session.handleSignal("b", "ice", late)
        assertTrue(candidate(late) in a.peer("b").pc.remoteDescription!!.description)
    }

    @Test
    fun repeatInvitesAreIgnoredBusyOnesAreLeftAndVolumeIsPerPeer() {
        connectApp()
        val boris = Peer.login("boris")
        val carol = Peer.login("carol")
        invite(boris, "g1")
        // The first invite for g1 makes it the ringing, active call.
        waitUntil(message = "g1 rings") { GroupCallManager.activeCallId == "g1" }
        // A repeated invite for the same call id is ignored. The check below expects no leave to
        // reach boris within 300 ms.
        invite(boris, "g1")
        // An invite for a different call while g1 is active is refused: alice answers carol with a
        // leave, and g1 stays active.
        carol.send(WsMessage(type = "group_call_invite", callId = "g2", groupId = 1, groupName = "Команда", fromUser = "carol"))
        assertEquals("alice", carol.awaitPush("group_call_leave") { it.callId == "g2" }.fromUser)
        assertEquals("g1", GroupCallManager.activeCallId)
        assertTrue(runCatching { boris.awaitPush("group_call_leave", 300) }.isFailure)
        // With a one-to-one call running in CallManager, a group invite is also refused with a
        // leave and never becomes active.
        GroupCallManager.finishCall("g1")
        CallManager.beginCall("c1", "denis")
        invite(boris, "g3")
        boris.awaitPush("group_call_leave") { it.callId == "g3" }
        assertNull(GroupCallManager.activeCallId)

        val a = Engine("a")
        val b = Engine("b")
        val c = Engine("c")
        // For each of b and c, a makes the offer, then one round of signals is exchanged in each
        // direction.
        for (x in listOf(b, c)) {
            a.session.ensurePeer(x.name, x.name, initiateOffer = true)
            a.pass(x)
            x.pass(a)
        }
        waitUntil(message = "remote audio") { a.peer("b").remoteAudio != null && a.peer("c").remoteAudio != null }
        val (vb, vc) = listOf("b", "c").map { a.peer(it).remoteAudio!! }
        // Per-peer settings: b's volume is set to 0.4, and muting c for alice alone brings c's
        // track to 0.0.
        a.session.setPeerVolume("b", 0.4)
        a.session.setPeerMutedForMe("c", true)
        assertEquals(listOf(0.4, 0.0), listOf(vb.volume, vc.volume))
        // Turning the sound off silences every remote track regardless of the per-peer settings.
        a.session.setSoundOn(false)
        assertEquals(listOf(0.0, 0.0), listOf(vb.volume, vc.volume))
        a.session.setSoundOn(true)
        // After the sound is back on, 1.5 is clamped to 1.0, and c remains muted, so the per-peer
        // mute outlasts the sound toggle.
        a.session.setPeerVolume("b", 1.5)
        assertEquals(listOf(1.0, 0.0), listOf(vb.volume, vc.volume))
        a.session.setPeerMutedForMe("c", false)
        // A volume for a user with no connection changes nothing, and unmuting c brings it back to
        // 1.0.
        a.session.setPeerVolume("nobody", 0.1)
        assertEquals(listOf(1.0, 1.0), listOf(vb.volume, vc.volume))
    }
}
