/*
 * Shows a group's members in a RecyclerView, each row with a name, an avatar and a remove button.
 * Rows are bound from a fixed list of UserShort. The button appears only when isCreator is true,
 * and a tap passes the member's username to onRemove. The avatar is loaded with Coil and falls
 * back to a letter avatar from AvatarHelper when there is no URL or the load fails.
 */
package com.example.messapp

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.google.android.material.imageview.ShapeableImageView

class GroupMemberAdapter(
    private val members: List<UserShort>,
    private val isCreator: Boolean,
    private val onRemove: (username: String) -> Unit
) : RecyclerView.Adapter<GroupMemberAdapter.VH>() {

    class VH(view: View) : RecyclerView.ViewHolder(view) {
        val imageAvatar: ShapeableImageView = view.findViewById(R.id.imageAvatar)
        val textUsername: TextView = view.findViewById(R.id.textUsername)
        val buttonRemove: ImageButton = view.findViewById(R.id.buttonRemove)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_group_member, parent, false)
        return VH(view)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val user = members[position]
        holder.textUsername.text = user.displayName
        val avatarUrl = user.avatarUrl
        if (!avatarUrl.isNullOrBlank()) {
            // Absolute URLs (http or https) are used as given; a relative path such as
            // "/media/a.png" gets the base URL prepended.
            val avatarUrlFull = if (avatarUrl.startsWith("http")) avatarUrl else BASE_URL + avatarUrl
            holder.imageAvatar.load(avatarUrlFull) {
                // When the load fails, the row still shows the letter avatar instead of an empty
                // image view.
                listener(
                    onError = { _, _ ->
                        AvatarHelper.setLetterAvatar(holder.imageAvatar, user.username, user.displayName)
                    }
                )
            }
        } else {
            AvatarHelper.setLetterAvatar(holder.imageAvatar, user.username, user.displayName)
        }
        // Both branches set visibility because holders are recycled; without the GONE branch a
        // reused row could keep a visible remove button.
        if (isCreator) {
            holder.buttonRemove.visibility = View.VISIBLE
            holder.buttonRemove.setOnClickListener { onRemove(user.username) }
        } else {
            holder.buttonRemove.visibility = View.GONE
        }
    }

    override fun getItemCount() = members.size

    companion object {
        private const val BASE_URL = "https://app.example"
    }
}
