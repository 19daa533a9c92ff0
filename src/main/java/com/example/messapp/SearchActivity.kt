/*
 * Finds users by login or name with search_users as the query is typed, and opens a private chat
 * with the tapped result. Each keystroke cancels the search still running; a blank query clears
 * the list.
 */
package com.example.messapp

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.imageview.ShapeableImageView
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class SearchActivity : BaseActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var textEmpty: TextView
    /**
     * The list the adapter reads; show replaces it as a whole and then calls notifyDataSetChanged,
     * so getItemCount and onBindViewHolder always see the same list.
     */
    private var results: List<UserShort> = emptyList()
    /**
     * The search started by the last keystroke, kept so the next keystroke can cancel it before a
     * new one starts.
     */
    private var searchJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        applyInsetsToTopBar()

        findViewById<ImageButton>(R.id.buttonBack).setOnClickListener { finish() }
        recyclerView = findViewById(R.id.recyclerViewResults)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = ResultsAdapter()
        textEmpty = findViewById(R.id.textEmpty)

        // Every text change cancels the previous search first, so a reply for an older query does
        // not overwrite the list for the current one, e.g. typing "an" and then "ann" cancels the
        // "an" search.
        findViewById<EditText>(R.id.editTextSearch).doAfterTextChanged { s ->
            searchJob?.cancel()
            val query = s?.toString()?.trim().orEmpty()
            // A blank query sends no request; show with a null text clears the list and hides the
            // empty label.
            if (query.isEmpty()) show(emptyList(), null) else searchJob = lifecycleScope.launch { search(query) }
        }
    }

    private suspend fun search(query: String) {
        // Without a stored token the search ends silently and the list keeps whatever it showed
        // before.
        val token = SessionManager(this).getToken() ?: return
        // The request goes over the shared MessagingClient session, not a one-off TcpClient, and
        // the coroutine is resumed on the main thread, so show can touch the views.
        val resp = MessagingClient.send(WsMessage(type = "search_users", token = token, query = query))
        if (resp.success != true) {
            show(emptyList(), resp.message ?: "Ошибка поиска")
            return
        }
        // A reply with no users field counts as an empty result, which shows "Ничего не найдено"
        // instead of an error.
        val users = resp.users.orEmpty()
        show(users, if (users.isEmpty()) "Ничего не найдено" else null)
    }

    /**
     * A null emptyText hides the label; any text shows it, both for an error and for no matches.
     */
    private fun show(users: List<UserShort>, emptyText: String?) {
        results = users
        recyclerView.adapter?.notifyDataSetChanged()
        textEmpty.text = emptyText
        textEmpty.visibility = if (emptyText != null) View.VISIBLE else View.GONE
    }

    /**
     * The extras are what ChatActivity is given for a private chat; a missing avatar URL is sent
     * as an empty string.
     */
    private fun openChat(user: UserShort) {
        startActivity(Intent(this, ChatActivity::class.java).apply {
            putExtra("USERNAME", user.username)
            putExtra("DISPLAY_NAME", user.displayName)
            putExtra("IS_GROUP", false)
            putExtra("AVATAR_URL", user.avatarUrl ?: "")
        })
    }

    private class VH(view: View) : RecyclerView.ViewHolder(view) {
        val imageAvatar: ShapeableImageView = view.findViewById(R.id.imageAvatar)
        val textDisplayName: TextView = view.findViewById(R.id.textDisplayName)
        val textUsername: TextView = view.findViewById(R.id.textUsername)
    }

    private inner class ResultsAdapter : RecyclerView.Adapter<VH>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_user, parent, false))

        override fun onBindViewHolder(holder: VH, position: Int) {
            val user = results[position]
            AvatarHelper.loadAvatar(holder.imageAvatar, user.username, user.displayName, user.avatarUrl)
            holder.textDisplayName.text = user.displayName
            holder.textUsername.text = "@${user.username}"
            // The listener captures this row's user, so a recycled holder opens the chat for the
            // user it was last bound to.
            holder.itemView.setOnClickListener { openChat(user) }
        }

        override fun getItemCount() = results.size
    }
}
