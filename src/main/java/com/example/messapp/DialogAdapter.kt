/*
 * Shows the chat list, one item_dialog row per dialog: the avatar (the group avatar for groups),
 * the name with the equipped badge, the preview, the time, the unread counter and the online dot.
 * submitList replaces all rows; a tap hands the dialog's fields to onClick, which opens the chat.
 */
package com.example.messapp

import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.imageview.ShapeableImageView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The click callback receives every dialog field separately, so the receiver needs no DialogInfo.
 */
class DialogAdapter(
    private val onClick: (
        username: String, displayName: String, groupId: Long?, isGroup: Boolean, avatarUrl: String?,
        profileColor: String?, bio: String?, badges: List<String>, equippedBadge: String?,
        showBadges: Boolean, createdAt: Long?
    ) -> Unit
) : RecyclerView.Adapter<DialogAdapter.VH>() {

    private var items: List<DialogInfo> = emptyList()

    /**
     * The list is replaced and all rows are rebound, with no diffing.
     */
    fun submitList(list: List<DialogInfo>) {
        items = list
        notifyDataSetChanged()
    }

    class VH(view: View) : RecyclerView.ViewHolder(view) {
        val imageAvatar: ShapeableImageView = view.findViewById(R.id.imageAvatar)
        val onlineDot: View = view.findViewById(R.id.onlineDot)
        val textDisplayName: TextView = view.findViewById(R.id.textDisplayName)
        val nameBadgeGroup: LinearLayout = view.findViewById(R.id.nameBadgeGroup)
        val textTime: TextView = view.findViewById(R.id.textTime)
        val textLastMessage: TextView = view.findViewById(R.id.textLastMessage)
        val textUnreadCount: TextView = view.findViewById(R.id.textUnreadCount)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_dialog, parent, false))

    override fun onBindViewHolder(holder: VH, position: Int) {
        val d = items[position]
        // A blank display name falls back to the username, both for the text and for the avatar.
        val name = d.displayName.ifBlank { d.username }
        if (d.isGroup) {
            // A group without an id loads its avatar with id 0.
            AvatarHelper.loadGroupAvatar(holder.imageAvatar, d.groupId ?: 0L, name, d.avatarUrl)
        } else {
            AvatarHelper.loadAvatar(holder.imageAvatar, d.username, name, d.avatarUrl)
        }
        holder.textDisplayName.text = name
        // Бейдж собеседника показываем, только если он сам разрешил их показ.
        BadgeHelper.renderBadges(
            holder.nameBadgeGroup,
            if (d.showBadges) listOfNotNull(d.equippedBadge) else emptyList(),
            16
        )
        holder.textLastMessage.text = d.lastMessage
        // A timestamp of zero or less shows no time.
        holder.textTime.text = if (d.lastTimestamp <= 0L) "" else formatTime(d.lastTimestamp)
        holder.textUnreadCount.visibility = if (d.unreadCount > 0) View.VISIBLE else View.GONE
        // Counts above 99 are capped, e.g. 150 shows "99+" while 99 shows "99". At zero the badge
        // is hidden.
        holder.textUnreadCount.text = if (d.unreadCount > 99) "99+" else d.unreadCount.toString()
        // The online dot is shown only for private dialogs.
        holder.onlineDot.visibility = if (!d.isGroup && d.online) View.VISIBLE else View.GONE
        // The listener is set again on every bind, so a recycled row always reports the dialog it
        // currently shows.
        holder.itemView.setOnClickListener {
            onClick(
                d.username, d.displayName, d.groupId, d.isGroup, d.avatarUrl, d.profileColor, d.bio,
                d.badges, d.equippedBadge, d.showBadges, d.createdAt
            )
        }
    }

    override fun getItemCount() = items.size

    /** Сегодня — «HH:mm», иначе — «d MMM». */
    private fun formatTime(ts: Long): String =
        SimpleDateFormat(if (DateUtils.isToday(ts)) "HH:mm" else "d MMM", Locale("ru")).format(Date(ts))
}
