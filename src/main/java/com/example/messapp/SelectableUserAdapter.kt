/*
 * Lists users with a check box for CreateGroupActivity. The selection lives in the caller:
 * isSelected is asked on every bind, and a tap on the row only reports the username to onToggle.
 */
package com.example.messapp

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.imageview.ShapeableImageView

class SelectableUserAdapter(
    private val items: List<UserShort>,
    private val isSelected: (username: String) -> Boolean,
    private val onToggle: (username: String) -> Unit
) : RecyclerView.Adapter<SelectableUserAdapter.VH>() {

    class VH(view: View) : RecyclerView.ViewHolder(view) {
        val imageAvatar: ShapeableImageView = view.findViewById(R.id.imageAvatar)
        val textDisplayName: TextView = view.findViewById(R.id.textDisplayName)
        val textUsername: TextView = view.findViewById(R.id.textUsername)
        val checkBox: CheckBox = view.findViewById(R.id.checkBox)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_selectable_user, parent, false))

    override fun onBindViewHolder(holder: VH, position: Int) {
        val user = items[position]
        AvatarHelper.loadAvatar(holder.imageAvatar, user.username, user.displayName, user.avatarUrl)
        holder.textDisplayName.text = user.displayName
        holder.textUsername.text = "@${user.username}"
        holder.checkBox.isChecked = isSelected(user.username)
        holder.itemView.setOnClickListener { onToggle(user.username) }
    }

    override fun getItemCount() = items.size
}
