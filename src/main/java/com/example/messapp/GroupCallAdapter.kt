/*
 * Shows group-call participants in a RecyclerView, one card each, drawing a remote participant's
 * video into a WebRTC renderer or falling back to an initial-letter avatar. The adapter owns a
 * list that submit replaces wholesale, while updateState and setVideoTrack change one entry found
 * by username and redraw only that row. Each holder initialises its renderer with the shared EGL
 * context, feeds it from at most one track at a time, detaches and releases it when the view is
 * recycled, and initialises it again when the recycled holder is bound. Volume and mute changes
 * are only reported through the constructor callbacks, keyed by username.
 */
package com.example.messapp

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.webrtc.EglBase
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

/**
 * Адаптер сетки участников группового звонка.
 * Каждый элемент — карточка участника:
 *  • для собеседников: кнопка отключения звука и ползунок громкости.
 *  • для локального пользователя кнопка и ползунок скрыты.
 *  • Если videoTrack != null — рисуем в SurfaceViewRenderer, аватар скрываем.
 */
class GroupCallAdapter(
    private val eglContext: EglBase.Context,
    private val onVolumeChanged: (username: String, percent: Int) -> Unit,
    private val onMuteToggled: (username: String) -> Unit
) : RecyclerView.Adapter<GroupCallAdapter.ParticipantViewHolder>() {

    /**
     * Fields are mutable so updateState and setVideoTrack can change entries in place; username is
     * the lookup key, and if two entries share one, only the first is ever updated.
     */
    data class Participant(
        val username: String,
        var displayName: String,
        val isLocal: Boolean = false,
        var state: String = "Подключение…",
        var volume: Int = 100,
        var mutedForMe: Boolean = false,
        var videoTrack: VideoTrack? = null
    )

    private val items = mutableListOf<Participant>()

    /**
     * Every row is redrawn, and the given Participant objects are stored as they are, so later
     * in-place updates change the caller's objects too.
     */
    fun submit(list: List<Participant>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    /**
     * An unknown username is ignored without any redraw.
     */
    fun updateState(username: String, state: String) {
        val idx = items.indexOfFirst { it.username == username }
        if (idx >= 0) {
            items[idx].state = state
            notifyItemChanged(idx)
        }
    }

    /**
     * Passing null removes the video, so the next bind shows the avatar instead.
     */
    fun setVideoTrack(username: String, track: VideoTrack?) {
        val idx = items.indexOfFirst { it.username == username }
        if (idx >= 0) {
            items[idx].videoTrack = track
            notifyItemChanged(idx)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ParticipantViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_group_participant, parent, false)
        return ParticipantViewHolder(view, eglContext, onVolumeChanged, onMuteToggled)
    }

    override fun onBindViewHolder(holder: ParticipantViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    /**
     * Detaching the sink here stops a recycled row from receiving frames, and releasing pairs with
     * the renderer init done when the holder was created or last rebound.
     */
    override fun onViewRecycled(holder: ParticipantViewHolder) {
        holder.release()
        super.onViewRecycled(holder)
    }

    class ParticipantViewHolder(
        itemView: View,
        private val eglContext: EglBase.Context,
        private val onVolumeChanged: (String, Int) -> Unit,
        private val onMuteToggled: (String) -> Unit
    ) : RecyclerView.ViewHolder(itemView) {

        private val avatar: TextView = itemView.findViewById(R.id.participantAvatar)
        private val name: TextView = itemView.findViewById(R.id.participantName)
        private val state: TextView = itemView.findViewById(R.id.participantState)
        private val muteButton: ImageButton = itemView.findViewById(R.id.participantMute)
        private val volumeBar: SeekBar = itemView.findViewById(R.id.participantVolume)
        private val videoView: SurfaceViewRenderer = itemView.findViewById(R.id.participantVideo)

        private var boundTrack: VideoTrack? = null
        private var current: Participant? = null
        private var rendererReleased = false

        init {
            // The renderer must be initialised with the shared EGL context before a track draws
            // into it; no event listener is passed.
            videoView.init(eglContext, null)
        }

        fun bind(item: Participant) {
            // A holder reused after release needs its renderer initialised again before a track
            // draws into it.
            if (rendererReleased) {
                videoView.init(eglContext, null)
                rendererReleased = false
            }
            current = item
            name.text = item.displayName
            // For "  anna" the avatar shows "A"; an empty or blank display name shows "?".
            avatar.text = item.displayName.trim().firstOrNull()?.uppercaseChar()?.toString() ?: "?"
            state.text = item.state

            if (item.isLocal) {
                muteButton.visibility = View.GONE
                volumeBar.visibility = View.GONE
            } else {
                muteButton.visibility = View.VISIBLE
                volumeBar.visibility = View.VISIBLE
                volumeBar.progress = item.volume
                muteButton.setImageResource(
                    if (item.mutedForMe) R.drawable.ic_volume_off
                    else R.drawable.ic_volume_up
                )
            }

            // Listeners are replaced on every bind, so a reused holder reports the username it is
            // bound to now, not a previous one.
            muteButton.setOnClickListener { onMuteToggled(item.username) }
            volumeBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    // Checking fromUser keeps the programmatic progress set in bind from firing
                    // onVolumeChanged.
                    if (fromUser) onVolumeChanged(item.username, progress)
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {}
                override fun onStopTrackingTouch(seekBar: SeekBar) {}
            })

            // The local participant never gets video here, even with a track, and always shows the
            // avatar.
            val newTrack = if (!item.isLocal) item.videoTrack else null
            // Comparing by identity avoids removing and re-adding the same sink on every rebind,
            // such as when updateState changes only the state text.
            if (newTrack !== boundTrack) {
                boundTrack?.removeSink(videoView)
                boundTrack = newTrack
                newTrack?.addSink(videoView)
            }
            videoView.visibility = if (newTrack != null) View.VISIBLE else View.GONE
            avatar.visibility = if (newTrack == null) View.VISIBLE else View.GONE
        }

        fun release() {
            boundTrack?.removeSink(videoView)
            boundTrack = null
            current = null
            rendererReleased = true
            // Any failure while releasing the renderer is swallowed so recycling continues.
            try {
                videoView.release()
            } catch (_: Throwable) {
            }
        }
    }
}
