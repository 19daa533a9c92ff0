/*
 * The one-to-one call screen. An outgoing call registers itself in CallManager, starts a CallSession
 * and sends its offer as call_offer; an incoming call waits for Accept, then answers the caller's
 * offer with call_answer. Pushes for this call id apply the answer or close the screen. Hanging up
 * (or declining a call not yet accepted) happens once, from the button, back or onDestroy.
 * CallToggles, shared with GroupCallActivity, drives the mute, sound and screen-share buttons.
 */
package com.example.messapp

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.imageview.ShapeableImageView
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.webrtc.EglBase
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

class CallActivity : BaseActivity(), CallSession.Listener {

    /**
     * The session is created lazily on first use. When onCreate finishes early, ended is already
     * set, so hangUp in onDestroy returns at once and no CallSession is ever built for that
     * screen.
     */
    private val session by lazy { CallSession(this, this) }
    /**
     * callId and peer are assigned only after the extras check passes. Every later reader (the
     * push collector, session callbacks, hangUp) either runs after that assignment or returns
     * first because ended is true.
     */
    private lateinit var callId: String
    private lateinit var peer: String
    /**
     * Set once from the intent direction and never changed. It decides the initial controls and
     * whether hangUp sends call_decline or call_end.
     */
    private var incoming = false
    /**
     * Set by accept before the session starts. A second tap does nothing, and later hang-ups of an
     * answered incoming call send call_end rather than call_decline.
     */
    private var accepted = false
    /**
     * A one-way latch set only in the early-finish path and in endLocally. Every callback and
     * signal path checks it, so the call is torn down and signalled at most once.
     */
    private var ended = false
    /**
     * Guards the duration timer so a reconnect (a second onConnected) does not start a second
     * ticking loop.
     */
    private var connected = false

    private lateinit var statusView: TextView
    private lateinit var remoteVideoView: SurfaceViewRenderer
    /**
     * Created on the first remote video track and released in onDestroy. A null value also means
     * the renderer was never initialised.
     */
    private var eglBase: EglBase? = null
    /**
     * Kept so its sink can be detached when a different track arrives and when the screen is
     * destroyed.
     */
    private var remoteTrack: VideoTrack? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_call)

        // Only an exact DIRECTION_IN counts as incoming. A missing or different value makes an
        // outgoing call.
        incoming = intent.getStringExtra(CallManager.EXTRA_DIRECTION) == CallManager.DIRECTION_IN
        val peerExtra = intent.getStringExtra(CallManager.EXTRA_PEER)
        // An outgoing call mints a fresh id from CallManager instead of reading EXTRA_CALL_ID; an
        // incoming one must carry the caller's id.
        val idExtra = if (incoming) intent.getStringExtra(CallManager.EXTRA_CALL_ID) else CallManager.newCallId()
        // Входящий звонок мог быть отменён, пока открывался экран.
        if (peerExtra == null || idExtra == null || (incoming && CallManager.activeCallId != idExtra)) {
            // ended is set before finish so that onDestroy's hangUp sends no decline or end signal
            // for a call this screen never joined.
            ended = true
            finish()
            return
        }
        peer = peerExtra
        callId = idExtra

        // Without a display-name extra the username in peer is shown.
        val displayName = intent.getStringExtra(CallManager.EXTRA_DISPLAY_NAME) ?: peer
        findViewById<TextView>(R.id.callName).text = displayName
        AvatarHelper.loadAvatar(
            findViewById<ShapeableImageView>(R.id.callAvatar), peer, displayName,
            intent.getStringExtra(CallManager.EXTRA_AVATAR_URL)
        )
        // The root background changes only when explicitOrNull yields a colour; otherwise the
        // layout's own background stays.
        ProfileColorHelper.explicitOrNull(intent.getStringExtra(CallManager.EXTRA_PROFILE_COLOR))?.let {
            findViewById<View>(R.id.callRoot).setBackgroundColor(ProfileColorHelper.shade(it, 0.4f))
        }
        statusView = findViewById(R.id.callStatus)
        remoteVideoView = findViewById(R.id.remoteVideoView)

        // CallToggles registers an activity-result launcher in its constructor, and AndroidX
        // requires that registration before the activity is started, so it must be built here in
        // onCreate. Its lambdas reach the session only when a button is used.
        CallToggles(
            this,
            findViewById(R.id.buttonMute), findViewById(R.id.muteLabel),
            findViewById(R.id.buttonSound), findViewById(R.id.soundLabel),
            findViewById(R.id.buttonScreen), findViewById(R.id.screenLabel),
            setMuted = { session.setMuted(it) },
            setSoundOn = { session.setSoundOn(it) },
            isSharing = { session.isScreenSharing() },
            startShare = { session.startScreenShare(it) },
            stopShare = { session.stopScreenShare() },
        )
        findViewById<SeekBar>(R.id.peerVolume).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Slider progress is scaled down by 100 before reaching the session, e.g. progress 50
            // becomes a peer volume of 0.5.
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) =
                session.setPeerVolume(progress / 100.0)
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
        // End, Decline and back all route to hangUp, so the choice between declining and ending
        // lives in one place.
        findViewById<ImageButton>(R.id.buttonEnd).setOnClickListener { hangUp() }
        findViewById<ImageButton>(R.id.buttonAccept).setOnClickListener { accept() }
        findViewById<ImageButton>(R.id.buttonDecline).setOnClickListener { hangUp() }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = hangUp()
        })

        // The collector runs in lifecycleScope and stops when the screen is destroyed. Pushes for
        // another call id, or any that arrive after ended is set, are dropped.
        lifecycleScope.launch {
            MessagingClient.incomingFlow.collect { msg ->
                if (msg.callId != callId || ended) return@collect
                // A call_answer without sdp is ignored, and so are types not listed. The three
                // closing types call endLocally rather than hangUp, so nothing is signalled back
                // to a peer that has already ended the call.
                when (msg.type) {
                    "call_answer" -> msg.sdp?.let { session.setRemoteAnswer(it) }
                    "call_declined", "call_cancelled", "call_ended" -> {
                        if (msg.type == "call_declined") {
                            // Only a call_declined whose reason is exactly "busy" gets the busy
                            // text; any other reason gets the plain declined text.
                            toast(if (msg.reason == "busy") "Абонент занят" else "Звонок отклонён")
                        }
                        endLocally()
                    }
                }
            }
        }

        // An incoming call starts nothing until Accept; only the accept/decline panel is shown. An
        // outgoing call registers itself in CallManager before the session starts, and its offer
        // comes back through onLocalDescription.
        if (incoming) {
            statusView.text = "Входящий звонок"
            findViewById<View>(R.id.callButtons).visibility = View.GONE
            findViewById<View>(R.id.incomingControls).visibility = View.VISIBLE
        } else {
            statusView.text = "Вызов…"
            CallManager.beginCall(callId, peer)
            session.startOutgoing()
        }
    }

    private fun accept() {
        // accepted is set before any work, so a double tap cannot start the incoming session
        // twice.
        if (ended || accepted) return
        accepted = true
        CallManager.cancelNotification(this)
        findViewById<View>(R.id.incomingControls).visibility = View.GONE
        findViewById<View>(R.id.callButtons).visibility = View.VISIBLE
        statusView.text = "Соединение…"
        // The caller's offer travels in the intent; a missing extra is passed on as an empty
        // string.
        session.startIncoming(intent.getStringExtra(CallManager.EXTRA_SDP).orEmpty())
    }

    override fun onLocalDescription(sdp: String, type: String) {
        if (ended) return
        // Only the type "offer" maps to call_offer; every other description type is sent as
        // call_answer.
        val kind = if (type == "offer") "call_offer" else "call_answer"
        // The token is read before the coroutine starts, and it is sent even if it is null.
        val token = SessionManager(this).getToken()
        lifecycleScope.launch {
            val resp = MessagingClient.send(
                WsMessage(type = kind, token = token, toUser = peer, callId = callId, sdp = sdp)
            )
            // A send whose success is not true ends the call locally with a toast. No hang-up
            // signal is sent, and nothing happens if the call already ended while the send was in
            // flight.
            if (resp.success != true && !ended) {
                toast(resp.message ?: "Не удалось позвонить")
                endLocally()
            }
        }
    }

    override fun onConnected() {
        if (ended) return
        // The status text and the volume slider are shown on every connect, including after a
        // reconnect; only the timer is limited to the first connect.
        statusView.text = "Соединено"
        findViewById<View>(R.id.peerVolumeGroup).visibility = View.VISIBLE
        if (connected) return
        connected = true
        val timer = findViewById<TextView>(R.id.callTimer)
        timer.visibility = View.VISIBLE
        // elapsedRealtime is monotonic, so the timer is not affected by changes to the wall clock.
        // For example, 125 000 ms after start gives 125 seconds to formatCallDuration.
        val start = SystemClock.elapsedRealtime()
        lifecycleScope.launch {
            // This loop never exits by itself; it stops only when lifecycleScope is cancelled as
            // the activity is destroyed.
            while (true) {
                timer.text = formatCallDuration(((SystemClock.elapsedRealtime() - start) / 1000).toInt())
                delay(1000)
            }
        }
    }

    override fun onDisconnected() {
        // A disconnect only changes the text; the call stays open until onConnected or onFailed
        // arrives.
        if (!ended) statusView.text = "Переподключение…"
    }

    override fun onFailed(message: String) {
        if (ended) return
        toast(message)
        // hangUp, unlike endLocally, also tells the peer, so a local failure still ends the call
        // on both sides.
        hangUp()
    }

    override fun onRemoteVideoTrack(track: VideoTrack) {
        // A repeat of the same track is ignored so its sink is not added twice.
        if (ended || track === remoteTrack) return
        // The renderer is initialised only once, with the first EglBase; later tracks reuse it.
        if (eglBase == null) eglBase = EglBase.create().also { remoteVideoView.init(it.eglBaseContext, null) }
        // The previous track is detached before the new one is attached, so the view is fed by a
        // single track.
        remoteTrack?.removeSink(remoteVideoView)
        remoteTrack = track
        track.addSink(remoteVideoView)
        findViewById<View>(R.id.remoteVideoContainer).visibility = View.VISIBLE
    }

    /** Завершает звонок для собеседника: отклоняет непринятый входящий или кладёт трубку. */
    private fun hangUp() {
        if (ended) return
        // An incoming call not yet accepted is declined with reason "declined" and its
        // notification removed. Any other state sends call_end, including an outgoing call the
        // peer has not answered yet.
        if (incoming && !accepted) {
            CallManager.sendSignal(this, "call_decline", peer, callId, "declined")
            CallManager.cancelNotification(this)
        } else {
            CallManager.sendSignal(this, "call_end", peer, callId)
        }
        endLocally()
    }

    /**
     * ended is latched first, so re-entry returns at once, both from session callbacks during
     * close and from onDestroy's hangUp after finish.
     */
    private fun endLocally() {
        if (ended) return
        ended = true
        CallManager.finishCall(callId)
        session.close()
        finish()
    }

    override fun onDestroy() {
        // hangUp runs first, so the peer is told even when the screen is destroyed without a
        // button press; after endLocally it is a no-op.
        hangUp()
        remoteTrack?.removeSink(remoteVideoView)
        // The renderer is released only if eglBase exists, that is only if it was initialised. Its
        // release sits in runCatching so that the EglBase is still released if it throws.
        eglBase?.let {
            runCatching { remoteVideoView.release() }
            it.release()
        }
        eglBase = null
        super.onDestroy()
    }

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

    companion object {
        // Builds the extras that onCreate reads for an incoming call: the call id, the caller, the
        // offer SDP to answer on Accept, and DIRECTION_IN. The display name falls back to the
        // caller's username.
        fun incomingIntent(context: Context, msg: WsMessage): Intent =
            Intent(context, CallActivity::class.java).apply {
                putExtra(CallManager.EXTRA_CALL_ID, msg.callId)
                putExtra(CallManager.EXTRA_PEER, msg.fromUser)
                putExtra(CallManager.EXTRA_DISPLAY_NAME, msg.displayName ?: msg.fromUser)
                putExtra(CallManager.EXTRA_AVATAR_URL, msg.avatarUrl)
                putExtra(CallManager.EXTRA_PROFILE_COLOR, msg.profileColor)
                putExtra(CallManager.EXTRA_SDP, msg.sdp)
                putExtra(CallManager.EXTRA_SDP_TYPE, msg.sdpType)
                putExtra(CallManager.EXTRA_DIRECTION, CallManager.DIRECTION_IN)
            }
    }
}

/** Кнопки микрофона, звука и демонстрации экрана — общие для личного и группового звонка. */
internal class CallToggles(
    private val activity: AppCompatActivity,
    mute: ImageButton, muteLabel: TextView,
    sound: ImageButton, soundLabel: TextView,
    private val screen: ImageButton, private val screenLabel: TextView,
    setMuted: (Boolean) -> Unit,
    setSoundOn: (Boolean) -> Unit,
    private val isSharing: () -> Boolean,
    startShare: (Intent) -> Unit,
    stopShare: () -> Unit,
) {
    /**
     * Local mirrors of the toggle states, starting unmuted with sound on. They are never read back
     * from the session, so each tap flips them and pushes the new value out.
     */
    private var muted = false
    private var soundOn = true

    /**
     * The launcher is registered when this object is constructed. On RESULT_OK with data, sharing
     * starts, and an exception from startShare becomes a toast. The button is repainted in every
     * case, cancel included.
     */
    private val screenCaptureLauncher = activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        val data = it.data
        if (it.resultCode == Activity.RESULT_OK && data != null) {
            try {
                startShare(data)
            } catch (_: Throwable) {
                Toast.makeText(activity, "Не удалось начать демонстрацию экрана", Toast.LENGTH_SHORT).show()
            }
        }
        paintScreen()
    }

    init {
        // Flip, apply, then repaint. For mute the highlighted state means muted.
        mute.setOnClickListener {
            muted = !muted
            setMuted(muted)
            paint(mute, muteLabel, muted, if (muted) R.drawable.ic_mic_off else R.drawable.ic_mic,
                if (muted) "Микрофон выкл." else "Микрофон")
        }
        sound.setOnClickListener {
            soundOn = !soundOn
            setSoundOn(soundOn)
            // The highlight is passed as !soundOn, so the button is highlighted when sound is off.
            paint(sound, soundLabel, !soundOn, if (soundOn) R.drawable.ic_volume_up else R.drawable.ic_volume_off,
                if (soundOn) "Звук" else "Звук выкл.")
        }
        screen.setOnClickListener {
            // Stopping repaints at once. Starting only asks the system for capture permission, and
            // the repaint waits for the launcher result.
            if (isSharing()) {
                stopShare()
                paintScreen()
            } else {
                // runCatching covers both getting the MediaProjectionManager and launching its
                // intent; either failure shows the unavailable toast.
                runCatching {
                    val mpm = activity.getSystemService(MediaProjectionManager::class.java)
                    screenCaptureLauncher.launch(mpm.createScreenCaptureIntent())
                }.onFailure {
                    Toast.makeText(activity, "Демонстрация экрана недоступна", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun paintScreen() {
        // The state is read from isSharing rather than a stored flag, so the label follows the
        // session even when startShare failed.
        val on = isSharing()
        paint(screen, screenLabel, on, R.drawable.ic_share, if (on) "Остановить" else "Экран")
    }

    private fun paint(button: ImageButton, label: TextView, on: Boolean, icon: Int, text: String) {
        button.setImageResource(icon)
        // on chooses the highlighted background; the icon and text are passed in by the caller.
        button.setBackgroundResource(if (on) R.drawable.bg_call_button_on else R.drawable.bg_call_button)
        label.text = text
    }
}
