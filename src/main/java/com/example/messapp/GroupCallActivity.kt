/*
 * The group call screen. Starting a call registers it in GroupCallManager, starts a mesh
 * GroupCallSession and invites the group; an invite waits for Accept, then joins and offers to every
 * participant already in the call. Signals for this call id feed the session, joins and leaves
 * update the participant grid, and group_call_end closes the screen. Leaving (or declining an invite
 * not yet accepted) happens once, from the button, back or onDestroy.
 */
package com.example.messapp

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.launch
import org.webrtc.EglBase
import org.webrtc.VideoTrack

/**
 * Implements GroupCallSession.Listener, so the session reports outgoing signals, peer states,
 * remote video and errors back through the overrides below, each of which does nothing once left
 * is set.
 */
class GroupCallActivity : BaseActivity(), GroupCallSession.Listener {

    /**
     * Created lazily on first use. On the early-exit path in onCreate, left is already true, so
     * the leave() in onDestroy returns before end() and the session is never created there.
     */
    private val session by lazy { GroupCallSession(this, this) }
    /**
     * Assigned only after the early-exit checks in onCreate. Everything that reads it (the
     * collector, accept, leave, end) runs after that point or is stopped by left.
     */
    private lateinit var callId: String
    private var groupId = 0L
    private var me = ""
    private var fromUser: String? = null
    /**
     * True once this user is part of the call. It is set at once for an outgoing call and on
     * Accept for an invite. It decides whether signals and joins are handled and whether leave()
     * is a decline addressed to the inviter.
     */
    private var joined = false
    /**
     * Set once, by end() or by the early exit, and never cleared. Every callback, the message
     * collector and the join response check it, so nothing runs after the screen starts closing.
     */
    private var left = false

    private var eglBase: EglBase? = null
    private lateinit var adapter: GroupCallAdapter
    private lateinit var grid: RecyclerView
    private lateinit var statusView: TextView
    /**
     * The single list behind the grid. The local user's card is added first, and the same list is
     * passed to adapter.submit after every add or remove.
     */
    private val participants = mutableListOf<GroupCallAdapter.Participant>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group_call)

        val incoming = intent.getStringExtra(GroupCallManager.EXTRA_DIRECTION) == GroupCallManager.DIRECTION_IN
        // An outgoing call makes a fresh id here. An invite must carry its id, and a missing one
        // makes idExtra null and closes the screen below.
        val idExtra = if (incoming) intent.getStringExtra(CallManager.EXTRA_CALL_ID) else GroupCallManager.newCallId()
        groupId = intent.getLongExtra(GroupCallManager.EXTRA_GROUP_ID, -1L)
        me = SessionManager(this).getUsername().orEmpty()
        // Приглашение могло быть отменено, пока открывался экран.
        if (idExtra == null || groupId <= 0 || (incoming && GroupCallManager.activeCallId != idExtra)) {
            // Setting left before finish makes the leave() in onDestroy return at once. Nothing is
            // sent, and the uninitialised lateinit callId is never read.
            left = true
            finish()
            return
        }
        callId = idExtra
        fromUser = intent.getStringExtra(GroupCallManager.EXTRA_FROM_USER)
        val groupName = intent.getStringExtra(GroupCallManager.EXTRA_GROUP_NAME).orEmpty()
        findViewById<TextView>(R.id.groupCallName).text = groupName
        statusView = findViewById(R.id.groupCallStatus)

        // Kept in eglBase so onDestroy can release it; the adapter's cards render with its
        // context.
        val egl = EglBase.create().also { eglBase = it }
        // Volume arrives as a percent and reaches the session as a fraction, so 50 becomes 0.5. It
        // is also stored on the participant so a rebound card shows the same value.
        adapter = GroupCallAdapter(
            egl.eglBaseContext,
            onVolumeChanged = { user, percent ->
                session.setPeerVolume(user, percent / 100.0)
                participants.find { it.username == user }?.volume = percent
            },
            onMuteToggled = { user ->
                val idx = participants.indexOfFirst { it.username == user }
                if (idx >= 0) {
                    val p = participants[idx]
                    // Flips the per-card mute, passes the new value to the session and redraws
                    // only that card's position.
                    p.mutedForMe = !p.mutedForMe
                    session.setPeerMutedForMe(user, p.mutedForMe)
                    adapter.notifyItemChanged(idx)
                }
            }
        )
        grid = findViewById(R.id.groupParticipants)
        grid.layoutManager = GridLayoutManager(this, 2)
        grid.adapter = adapter
        // The local card uses the own username, so a later addParticipant for the same name is
        // skipped as a duplicate.
        participants.add(GroupCallAdapter.Participant(me, "Вы", isLocal = true, state = "В звонке"))
        adapter.submit(participants)

        // Connects the mute, sound and screen-share buttons and their labels to the session
        // through lambdas. isSharing reads the session's current sharing state each time it is
        // asked.
        CallToggles(
            this,
            findViewById(R.id.buttonGroupMute), findViewById(R.id.groupMuteLabel),
            findViewById(R.id.buttonGroupSound), findViewById(R.id.groupSoundLabel),
            findViewById(R.id.buttonGroupScreen), findViewById(R.id.groupScreenLabel),
            setMuted = { session.setMuted(it) },
            setSoundOn = { session.setSoundOn(it) },
            isSharing = { session.isScreenSharing },
            startShare = { session.startScreenShare(it) },
            stopShare = { session.stopScreenShare() },
        )
        findViewById<ImageButton>(R.id.buttonGroupEnd).setOnClickListener { leave() }
        findViewById<ImageButton>(R.id.buttonGroupAccept).setOnClickListener { accept() }
        findViewById<ImageButton>(R.id.buttonGroupDecline).setOnClickListener { leave() }
        // Back takes the same path as the end and decline buttons, so backing out of an unanswered
        // invite declines it.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = leave()
        })

        lifecycleScope.launch {
            // Collected for the activity's lifecycle. Messages for another call id, or any message
            // after left is set, are dropped.
            MessagingClient.incomingFlow.collect { msg ->
                if (msg.callId != callId || left) return@collect
                val from = msg.fromUser
                when (msg.type) {
                    "group_call_end" -> end()
                    "group_call_signal" -> if (joined && from != null && from != me) {
                        addParticipant(from, from)
                        session.handleSignal(from, msg.kind.orEmpty(), msg.payload.orEmpty())
                    }
                    "group_call_join" -> if (joined && from != null && from != me) {
                        addParticipant(from, msg.displayName ?: from)
                    }
                    "group_call_leave" -> if (from != null) {
                        session.removePeer(from)
                        removeParticipant(from)
                    }
                }
            }
        }

        // An invite shows only the Accept/Decline controls. joined stays false, so updateCount
        // leaves the inviter text in place.
        if (incoming) {
            statusView.text = "Приглашение от ${fromUser.orEmpty()}"
            findViewById<View>(R.id.groupCallControls).visibility = View.GONE
            findViewById<View>(R.id.incomingControls).visibility = View.VISIBLE
        } else {
            // joined is set before updateCount, so the status reads "Участников: 1", the local
            // card only. The invite is sent after the session has started.
            joined = true
            GroupCallManager.beginCall(callId, groupId)
            session.start()
            GroupCallManager.send(this, "group_call_invite", callId, groupId, groupName = groupName, fromUser = me)
            updateCount()
        }
    }

    private fun accept() {
        // Stops a second tap, and stops an Accept after the screen has begun to leave.
        if (left || joined) return
        joined = true
        GroupCallManager.cancelNotification(this)
        findViewById<View>(R.id.incomingControls).visibility = View.GONE
        findViewById<View>(R.id.groupCallControls).visibility = View.VISIBLE
        updateCount()
        session.start()
        val token = SessionManager(this).getToken()
        lifecycleScope.launch {
            val resp = MessagingClient.send(
                WsMessage(type = "group_call_join", token = token, callId = callId, groupId = groupId, fromUser = me)
            )
            // The user may have left while the join request was in flight; in that case the
            // response is ignored.
            if (left) return@launch
            if (resp.success != true) {
                toast(resp.message ?: "Не удалось присоединиться к звонку")
                // A refused join closes through end(), which sends no group_call_leave.
                end()
                return@launch
            }
            // The joiner creates a peer with initiateOffer = true for every member already in the
            // call. Those members only answer through incoming signals.
            resp.groupMembers.orEmpty().filter { it != me }.forEach { user ->
                addParticipant(user, user)
                session.ensurePeer(user, user, initiateOffer = true)
            }
        }
    }

    /**
     * Each outgoing session signal is forwarded to its single target, together with this call's id
     * and group.
     */
    override fun onSignal(target: String, kind: String, payload: String) {
        if (left) return
        GroupCallManager.send(
            this, "group_call_signal", callId, groupId,
            target = target, kind = kind, payload = payload, fromUser = me
        )
    }

    /**
     * Only these four state strings change the grid. A "left" state removes the card just as a
     * group_call_leave message does, and any other state is ignored.
     */
    override fun onPeerState(username: String, state: String) {
        if (left) return
        when (state) {
            "connected" -> adapter.updateState(username, "В звонке")
            "disconnected" -> adapter.updateState(username, "Переподключение…")
            "failed" -> adapter.updateState(username, "Ошибка соединения")
            "left" -> removeParticipant(username)
        }
    }

    override fun onRemoteVideo(username: String, track: VideoTrack?) {
        if (!left) adapter.setVideoTrack(username, track)
    }

    override fun onError(message: String) = toast(message)

    /**
     * Duplicates are keyed by username, so the first display name given for a user is the one
     * kept.
     */
    private fun addParticipant(username: String, displayName: String) {
        if (participants.any { it.username == username }) return
        participants.add(GroupCallAdapter.Participant(username, displayName))
        adapter.submit(participants)
        updateCount()
    }

    private fun removeParticipant(username: String) {
        // removeAll returns false when no card matched, and then the grid and the count are left
        // as they are.
        if (!participants.removeAll { it.username == username }) return
        adapter.submit(participants)
        updateCount()
    }

    private fun updateCount() {
        // The count includes the local card, so you plus two peers shows "Участников: 3".
        if (joined) statusView.text = "Участников: ${participants.size}"
    }

    /** Выход из звонка; непринятое приглашение отклоняется, и об этом узнаёт пригласивший. */
    private fun leave() {
        if (left) return
        // An unaccepted invite sends its leave addressed to fromUser. Once joined, the leave is
        // sent with no target.
        val target = if (joined) null else fromUser
        GroupCallManager.send(this, "group_call_leave", callId, groupId, target = target, fromUser = me)
        // Only an unaccepted invite still has its notification, since accept() already cancelled
        // it.
        if (!joined) GroupCallManager.cancelNotification(this)
        end()
    }

    /**
     * The single exit path for the server ending the call, a refused join and leave(). The left
     * check makes repeated calls do nothing.
     */
    private fun end() {
        if (left) return
        left = true
        GroupCallManager.finishCall(callId)
        session.close()
        finish()
    }

    override fun onDestroy() {
        // Closing the screen by any route still leaves the call. This does nothing if the call was
        // already left.
        leave()
        // eglBase is set only after the early-exit checks, so on that path the lateinit grid is
        // never read here.
        eglBase?.let {
            // Снятие адаптера освобождает рендеры карточек до EglBase.
            grid.adapter = null
            it.release()
        }
        eglBase = null
        super.onDestroy()
    }

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

    companion object {
        // Builds the extras that onCreate reads for an invite. A missing groupId becomes -1, so
        // onCreate finishes at once, and DIRECTION_IN makes onCreate compare the call id with
        // GroupCallManager.activeCallId.
        fun incomingIntent(context: Context, msg: WsMessage): Intent =
            Intent(context, GroupCallActivity::class.java).apply {
                putExtra(GroupCallManager.EXTRA_GROUP_ID, msg.groupId ?: -1L)
                putExtra(GroupCallManager.EXTRA_GROUP_NAME, msg.groupName)
                putExtra(GroupCallManager.EXTRA_FROM_USER, msg.fromUser)
                putExtra(CallManager.EXTRA_CALL_ID, msg.callId)
                putExtra(GroupCallManager.EXTRA_DIRECTION, GroupCallManager.DIRECTION_IN)
            }
    }
}
