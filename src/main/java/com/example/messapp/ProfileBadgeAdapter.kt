/*
 * Renders a list of badge ids as icons, draws a border around the one equal to the current
 * selection, and reports taps through onSelect. A null entry means no badge. A tap does not move
 * the border by itself, so the caller must call update with the new selection, which redraws every
 * row.
 */
package com.example.messapp

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView

class ProfileBadgeAdapter(
    private var badges: List<String?>,
    private var selectedBadge: String?,
    private val onSelect: (String?) -> Unit
) : RecyclerView.Adapter<ProfileBadgeAdapter.VH>() {

    class VH(view: View) : RecyclerView.ViewHolder(view) {
        val imageBadge: ImageView = view.findViewById(R.id.imageBadge)
        val selectedBorder: View = view.findViewById(R.id.selectedBorder)
    }

    fun update(newBadges: List<String?>, newSelected: String?) {
        badges = newBadges
        selectedBadge = newSelected
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_badge_profile, parent, false)
        return VH(view)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val badge = badges[position]
        // A null entry and an id that BadgeHelper cannot map both show ic_badge_none.
        if (badge == null) {
            holder.imageBadge.setImageResource(R.drawable.ic_badge_none)
        } else {
            val res = BadgeHelper.iconFor(badge)
            if (res != null) holder.imageBadge.setImageResource(res)
            else holder.imageBadge.setImageResource(R.drawable.ic_badge_none)
        }
        // Rows are matched by equality, so a null entry is outlined when selectedBadge is null.
        // Duplicate ids would both be outlined.
        holder.selectedBorder.visibility =
            if (badge == selectedBadge) View.VISIBLE else View.GONE
        // The bound value is passed back as is, including null for the no-badge row.
        holder.itemView.setOnClickListener { onSelect(badge) }
    }

    override fun getItemCount() = badges.size
}
