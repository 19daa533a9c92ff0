/*
 * One-to-one calls. An outgoing call from the chat, incoming calls on screen or as a
 * notification, and the call-log rows; then the busy/repeat rules, the peer-volume arithmetic and
 * the duration format. Boris's side runs a CallSession of its own over his Peer connection.
 */
package com.example.messapp

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import org.webrtc.AudioTrack

@RunWith(RobolectricTestRunner::class)
class CallTest {
    /**
     * Each test starts from reset state with alice signed in and connected, and with the app
     * treated as background unless a test switches it.
     */
    @Before fun setUp() { resetAll(); signIn("alice"); connectApp(); appForeground(false) }
    @After fun tearDown() { closeActivities(); appForeground(false) }

    /** The other side's own engine: it makes the offer or answer a real client would send. */
    private class Side : CallSession.Listener {
        /**
         * A separate CallSession on the application context, independent of the one the app's call
         * screen owns.
         */
        val session = CallSession(app, this)
        var sdp: String? = null
        var audio: AudioTrack? = null
        /**
         * Only the latest local description is kept; offer and answer wait for it to appear.
         */
        override fun onLocalDescription(sdp: String, type: String) { this.sdp = sdp }
        override fun onConnected() {}
        override fun onDisconnected() {}
        /**
         * error throws, so a failure inside this side's engine fails the test.
         */
        override fun onFailed(message: String) = error(message)
        override fun onRemoteAudioTrack(track: AudioTrack) { audio = track }
        fun offer(): String { session.startOutgoing(); waitUntil { sdp != null }; return sdp!! }
        fun answer(offer: String): String { session.startIncoming(offer); waitUntil { sdp != null }; return sdp!! }
    }

    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private fun chatWithBoris() = controller(ChatActivity::class.java, Intent(app, ChatActivity::class.java)
        .putExtra("USERNAME", "boris").putExtra("DISPLAY_NAME", "Борис Петров")).setup().get()
    private fun screen(intent: Intent) = controller(CallActivity::class.java, intent).setup().get()
    /**
     * The default SDP is a real offer from a fresh Side, and the server must report success for
     * the offer to be relayed.
     */
    private fun offer(peer: Peer, id: String, sdp: String = Side().offer()) =
        assertEquals(true, peer.send(WsMessage(type = "call_offer", toUser = "alice", callId = id, sdp = sdp)).success)
    /**
     * Returns the server reply so a caller can check that the end was accepted.
     */
    private fun end(peer: Peer, id: String) = peer.send(WsMessage(type = "call_end", toUser = "alice", callId = id))
    /**
     * RecyclerView only creates its child rows after measure and layout, so a fixed 1080×4000 area
     * is laid out first; rows without a view of the given id are skipped by mapNotNull.
     */
    private fun RecyclerView.texts(id: Int): List<String> {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 4000)
        return (0 until childCount).mapNotNull { getChildAt(it).findViewById<TextView>(id)?.text?.toString() }
    }

    @Test
    fun outgoingCallFromTheChatConnectsAndHangsUp() {
        val boris = Peer.login("boris")
        val chat = chatWithBoris()
        chat.click(R.id.buttonCall)
        val intent = shadowOf(chat).nextStartedActivity
        assertEquals(CallManager.DIRECTION_OUT, intent.getStringExtra(CallManager.EXTRA_DIRECTION))
        // The started intent is only recorded, so the call screen is built from it by hand.
        val call = screen(intent)
        assertEquals("Вызов…", call.text(R.id.callStatus))
        val incoming = boris.awaitPush("call_incoming")
        assertEquals(CallManager.activeCallId, incoming.callId)
        assertEquals("alice" to "boris", incoming.fromUser to CallManager.activePeer)
        val side = Side()
        // Boris's own engine answers the offer SDP that the server relayed to him.
        boris.send(WsMessage(type = "call_answer", toUser = "alice", callId = incoming.callId, sdp = side.answer(incoming.sdp!!)))
        waitUntil(message = "connected") { call.text(R.id.callStatus) == "Соединено" }
        assertEquals(View.VISIBLE, call.findViewById<View>(R.id.callTimer).visibility)
        // Advancing 65 seconds and idling the main looper lets the timer tick once more: 65 s is 1
        // minute 5 seconds, shown as "1:05".
        ShadowSystemClock.advanceBy(Duration.ofSeconds(65))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("1:05", call.text(R.id.callTimer))

        // peek reads a private field by name, to check the engine's state behind the buttons.
        val session = call.peek("session") as CallSession
        call.click(R.id.buttonMute)
        assertEquals("Микрофон выкл.", call.text(R.id.muteLabel))
        assertFalse((session.peek("audioTrack") as AudioTrack).enabled())
        val remote = session.peek("remoteAudioTrack") as AudioTrack
        // Slider progress 30 sets the remote track volume to 0.3.
        call.findViewById<SeekBar>(R.id.peerVolume).progress = 30
        assertEquals(0.3, remote.volume, 1e-9)
        call.click(R.id.buttonSound)
        assertEquals("Звук выкл." to 0.0, call.text(R.id.soundLabel) to remote.volume)
        // Turning sound back on restores the slider level 0.3 rather than full volume.
        call.click(R.id.buttonSound)
        assertEquals(0.3, remote.volume, 1e-9)
        call.click(R.id.buttonScreen)
        // Screen sharing waits for the capture-permission result, fed here as RESULT_OK.
        shadowOf(call).receiveResult(shadowOf(call).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent())
        assertTrue(session.isScreenSharing())
        assertEquals("Остановить", call.text(R.id.screenLabel))
        call.click(R.id.buttonScreen)
        assertEquals("Экран" to false, call.text(R.id.screenLabel) to session.isScreenSharing())

        call.click(R.id.buttonEnd)
        assertTrue(call.isFinishing)
        // Hanging up a connected call sends call_ended with the same call id and clears the active
        // call.
        boris.awaitPush("call_ended") { it.callId == incoming.callId }
        assertNull(CallManager.activeCallId)
    }

    @Test
    fun incomingCallInTheForegroundOpensTheScreen() {
        // In the foreground an incoming offer opens the call screen directly instead of posting a
        // notification.
        appForeground(true)
        val boris = Peer.login("boris")
        fun ring(id: String, side: Side = Side()): CallActivity {
            offer(boris, id, side.offer())
            var started: Intent? = null
            waitUntil(message = "call screen") { shadowOf(app as Application).nextStartedActivity?.also { started = it } != null }
            assertEquals(id to CallManager.DIRECTION_IN, started!!.getStringExtra(CallManager.EXTRA_CALL_ID) to started!!.getStringExtra(CallManager.EXTRA_DIRECTION))
            return screen(started!!)
        }
        val side = Side()
        val first = ring("c1", side)
        assertEquals("Входящий звонок", first.text(R.id.callStatus))
        first.click(R.id.buttonAccept)
        // Accepting sends call_answer back through the server; the side must apply it for both
        // ends to connect.
        side.session.setRemoteAnswer(boris.awaitPush("call_answer") { it.callId == "c1" }.sdp!!)
        waitUntil(message = "connected") { first.text(R.id.callStatus) == "Соединено" }
        end(boris, "c1")
        waitUntil(message = "ended") { first.isFinishing && !CallManager.isBusy() }

        val second = ring("c2")
        second.click(R.id.buttonDecline)
        // Declining from the screen sends the reason "declined".
        assertEquals("declined", boris.awaitPush("call_declined") { it.callId == "c2" }.reason)
        assertTrue(second.isFinishing)
        val third = ring("c3")
        // Boris ending before an answer cancels the ringing screen and frees the line.
        end(boris, "c3")
        waitUntil(message = "cancelled") { third.isFinishing && !CallManager.isBusy() }
    }

    @Test
    fun incomingCallInTheBackgroundRingsThroughANotification() {
        val boris = Peer.login("boris")
        offer(boris, "c1")
        // In the background the offer posts notification 2201 with the caller's display name, and
        // its content intent carries the call id; no activity is started.
        waitUntil(message = "notification") { notifications.getNotification(2201) != null }
        val n = notifications.getNotification(2201)
        assertEquals("Борис Петров", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals("c1", shadowOf(n.contentIntent).savedIntent.getStringExtra(CallManager.EXTRA_CALL_ID))
        assertNull(shadowOf(app as Application).nextStartedActivity)
        // The notification's decline action behaves like the screen's button: call_declined,
        // notification removed, no active call.
        n.actions.single { it.title == "Отклонить" }.actionIntent.send()
        assertEquals("declined", boris.awaitPush("call_declined") { it.callId == "c1" }.reason)
        assertNull(notifications.getNotification(2201))
        assertNull(CallManager.activeCallId)

        offer(boris, "c2")
        waitUntil(message = "second notification") { notifications.getNotification(2201) != null }
        end(boris, "c2")
        waitUntil(message = "cancel removes it") { notifications.getNotification(2201) == null && !CallManager.isBusy() }
    }

    @Test
    fun callsLeaveLogRowsInTheChatAndTheListPreview() {
        val boris = Peer.login("boris")
        val chat = chatWithBoris()
        fun call(): Pair<CallActivity, String> {
            chat.click(R.id.buttonCall)
            return screen(shadowOf(chat).nextStartedActivity) to boris.awaitPush("call_incoming").callId!!
        }
        val (first, id1) = call()
        first.click(R.id.buttonEnd)
        // Hanging up an unanswered outgoing call sends call_cancelled to the callee.
        boris.awaitPush("call_cancelled") { it.callId == id1 }
        val (second, id2) = call()
        assertNotEquals(id1, id2)
        // A decline with reason "busy" closes the screen with the "Абонент занят" toast.
        boris.send(WsMessage(type = "call_decline", toUser = "alice", callId = id2, reason = "busy"))
        waitUntil(message = "declined") { second.isFinishing }
        assertEquals("Абонент занят", ShadowToast.getTextOfLatestToast())

        val rows = chat.findViewById<RecyclerView>(R.id.recyclerViewMessages)
        // Each call leaves a log row in the chat in order: the cancelled call as unanswered, the
        // busy one as declined; the chat list previews the last one with a phone prefix.
        waitUntil(message = "call rows") { rows.texts(R.id.textCallLabel) == listOf("Без ответа", "Отклонённый звонок") }
        val list = controller(ChatListActivity::class.java).setup().get()
        val dialogs = list.findViewById<RecyclerView>(R.id.recyclerViewDialogs)
        waitUntil(message = "preview") { "📞 Отклонённый звонок" in dialogs.texts(R.id.textLastMessage) }
    }

    @Test
    fun busyLineDeclinesWhileRepeatsAndOtherCallsSignalsLeaveTheCall() {
        val boris = Peer.login("boris")
        val carol = Peer.login("carol")
        // An offer with an empty SDP does not take the line, since c1 still becomes the active
        // call.
        offer(boris, "c0", sdp = "")
        offer(boris, "c1")
        waitUntil(message = "c1 rings") { CallManager.activeCallId == "c1" }
        // A repeated offer for the ringing call, and call_ended for another call id, both leave c1
        // active and its notification in place.
        offer(boris, "c1")
        MessagingClient.emitPush(WsMessage(type = "call_ended", callId = "other", fromUser = "boris"))
        offer(carol, "c2")
        // A second caller while c1 rings is declined with the reason "busy".
        assertEquals("busy", carol.awaitPush("call_declined") { it.callId == "c2" }.reason)
        assertEquals("c1", CallManager.activeCallId)
        assertNotNull(notifications.getNotification(2201))
        assertEquals(true, end(boris, "c1").success)
        waitUntil(message = "c1 over") { !CallManager.isBusy() && notifications.getNotification(2201) == null }

        // An active group call also makes the line busy, so carol's c3 is declined and never
        // becomes active.
        GroupCallManager.beginCall("g1", 1)
        offer(carol, "c3")
        assertEquals("busy", carol.awaitPush("call_declined") { it.callId == "c3" }.reason)
        assertNull(CallManager.activeCallId)
    }

    @Test
    fun peerVolumeCombinesLevelMuteAndSoundAndDurationsFormat() {
        val caller = Side()
        val callee = Side()
        // A level set before the remote track exists is applied when the track arrives, giving
        // 0.6.
        caller.session.setPeerVolume(0.6)
        caller.session.setRemoteAnswer(callee.answer(caller.offer()))
        waitUntil(message = "remote audio") { caller.audio != null }
        val track = caller.audio!!
        fun volume(change: CallSession.() -> Unit): Double { caller.session.change(); return track.volume }
        assertEquals(0.6, track.volume, 1e-9)
        // The level is clamped to 0..1: 1.4 gives 1.0 and -0.2 gives 0.0.
        assertEquals(1.0, volume { setPeerVolume(1.4) }, 1e-9)
        assertEquals(0.0, volume { setPeerVolume(-0.2) }, 1e-9)
        // While the peer is muted, the volume stays 0 but the new level 0.8 is stored, and
        // unmuting applies it.
        assertEquals(0.0, volume { setPeerMuted(true); setPeerVolume(0.8) }, 1e-9)
        assertEquals(0.8, volume { setPeerMuted(false) }, 1e-9)
        // Sound off and peer mute each force 0; the level 0.8 comes back only once both are
        // cleared.
        assertEquals(0.0, volume { setSoundOn(false) }, 1e-9)
        assertEquals(0.0, volume { setPeerMuted(true); setSoundOn(true) }, 1e-9)
        assertEquals(0.8, volume { setPeerMuted(false) }, 1e-9)
        // Durations are minutes and seconds, with minutes not wrapped into hours (3725 s gives
        // 62:05); negative seconds give 0:00.
        assertEquals(listOf("0:00", "0:09", "2:05", "10:00", "62:05", "0:00"),
            listOf(0, 9, 125, 600, 3725, -3).map(::formatCallDuration))
    }
}
