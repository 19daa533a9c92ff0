/*
 * Shows a group's profile: name, description, avatar, and two tabs. The members tab lists
 * get_group_info's members with GroupMemberAdapter; only the creator gets remove buttons, which go
 * through sendRemoveMember and reload the info. The links tab lists the links found in the group's
 * messages as ProfileLink rows, newest first; tapping one opens it outside the app.
 */
package com.example.messapp

import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.imageview.ShapeableImageView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

class GroupProfileActivity : BaseActivity() {

    /** Ссылка из сообщения группы: адрес, автор и время сообщения. */
    data class ProfileLink(val url: String, val fromUser: String, val timestamp: Long)

    /**
     * Stays at -1 until onCreate reads the extra. Only this class can change it.
     */
    var groupId: Long = -1L
        private set

    private lateinit var recyclerMembers: RecyclerView
    private lateinit var linksPageList: LinearLayout
    private lateinit var linksPageEmpty: TextView
    /**
     * The sorted links currently shown. showTab checks whether it is empty to choose between the
     * list and the empty text.
     */
    private var links: List<ProfileLink> = emptyList()
    /**
     * Remembers the open tab, so bindLinksPage, which runs after the messages load, reapplies the
     * tab the user is on.
     */
    private var linksTabShown = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group_profile)
        applyInsetsToTopBar()
        groupId = intent.getLongExtra("GROUP_ID", -1L)
        // A missing or non-positive group id closes the screen before any view is bound.
        if (groupId <= 0L) {
            finish()
            return
        }
        findViewById<ImageButton>(R.id.buttonBack).setOnClickListener { finish() }
        recyclerMembers = findViewById(R.id.recyclerViewUsers)
        recyclerMembers.layoutManager = LinearLayoutManager(this)
        linksPageList = findViewById(R.id.linksPageList)
        linksPageEmpty = findViewById(R.id.linksPageEmpty)
        findViewById<View>(R.id.tabMembers).setOnClickListener { showTab(showLinks = false) }
        findViewById<View>(R.id.tabLinks).setOnClickListener { showTab(showLinks = true) }
        showTab(showLinks = false)

        // Both loads run one after the other in a single coroutine. A failed group info returns
        // early from loadGroupInfo, but the messages are still loaded.
        lifecycleScope.launch {
            loadGroupInfo()
            loadMessages()
        }
    }

    /**
     * Without a token it returns without any request. Each successful call rebinds every header
     * view and replaces the members adapter.
     */
    suspend fun loadGroupInfo() {
        val token = SessionManager(this).getToken() ?: return
        val resp = MessagingClient.send(WsMessage(type = "get_group_info", token = token, groupId = groupId))
        if (resp.success != true) {
            Toast.makeText(this, resp.message ?: "Не удалось загрузить группу", Toast.LENGTH_SHORT).show()
            return
        }
        val name = resp.groupName.orEmpty()
        val members = resp.groupMembersFull.orEmpty()
        findViewById<TextView>(R.id.textDisplayName).text = name
        findViewById<TextView>(R.id.textBio).apply {
            text = resp.groupDescription
            visibility = if (resp.groupDescription.isNullOrBlank()) View.GONE else View.VISIBLE
        }
        AvatarHelper.loadGroupAvatar(findViewById<ShapeableImageView>(R.id.imageAvatar), groupId, name, resp.groupAvatarUrl)
        findViewById<TextView>(R.id.textGroupMeta).text = "Участников: ${members.size}"
        findViewById<TextView>(R.id.tabMembersCount).text = members.size.toString()
        // Кнопки удаления видит только создатель группы.
        val isCreator = resp.groupCreator != null && resp.groupCreator == SessionManager(this).getUsername()
        // The remove callback starts its own coroutine, so the removal request does not run inside
        // this load.
        recyclerMembers.adapter = GroupMemberAdapter(members, isCreator) { username ->
            lifecycleScope.launch { sendRemoveMember(username) }
        }
    }

    private suspend fun loadMessages() {
        val token = SessionManager(this).getToken() ?: return
        val resp = MessagingClient.send(WsMessage(type = "get_messages", token = token, groupId = groupId))
        // On failure nothing is bound, so the links tab keeps its empty text and its count stays
        // as it was.
        if (resp.success == true) applyMessages(resp.messages.orEmpty())
    }

    private fun applyMessages(messages: List<ChatMessage>) {
        // The list is sorted here, again inside extractLinks, and again in bindLinksPage. The
        // order finally shown is the one BindLinksPageDescendingComparator gives.
        bindLinksPage(extractLinks(messages.sortedWith(ApplyMessagesDescendingComparator())))
    }

    private fun extractLinks(messages: List<ChatMessage>): List<ProfileLink> =
        messages.sortedWith(ExtractLinksDescendingComparator()).flatMap { m ->
            LINK_REGEX.findAll(m.text).map { ProfileLink(it.value, m.fromUser, m.timestamp) }.toList()
        }

    private fun bindLinksPage(found: List<ProfileLink>) {
        links = found.sortedWith(BindLinksPageDescendingComparator())
        findViewById<TextView>(R.id.tabLinksCount).text = links.size.toString()
        // Clearing the rows first keeps a second bind from adding duplicates.
        linksPageList.removeAllViews()
        // Converts 12dp to pixels, so a density of 2.0 gives 24px on each side.
        val pad = (12 * resources.displayMetrics.density).toInt()
        // Formats each date as the day, the full month name in Russian and the year.
        val dateFormat = SimpleDateFormat("d MMMM yyyy", Locale("ru"))
        for (link in links) {
            linksPageList.addView(TextView(this).apply {
                text = "${link.url}\n${link.fromUser} · ${dateFormat.format(Date(link.timestamp))}"
                setPadding(pad, pad, pad, pad)
                setOnClickListener { openLink(link.url) }
            })
        }
        // Re-runs the open tab so the list or empty text matches the new link count.
        showTab(linksTabShown)
    }

    private fun showTab(showLinks: Boolean) {
        linksTabShown = showLinks
        recyclerMembers.visibility = if (showLinks) View.GONE else View.VISIBLE
        // On the links tab, exactly one of the list and the empty text is visible.
        linksPageList.visibility = if (showLinks && links.isNotEmpty()) View.VISIBLE else View.GONE
        linksPageEmpty.visibility = if (showLinks && links.isEmpty()) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.tabMembersTitle).setTypeface(null, if (showLinks) Typeface.NORMAL else Typeface.BOLD)
        findViewById<TextView>(R.id.tabLinksTitle).setTypeface(null, if (showLinks) Typeface.BOLD else Typeface.NORMAL)
    }

    private fun openLink(url: String) {
        // With no app able to open the URL, startActivity throws, and runCatching turns that into
        // the toast.
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
            .onFailure { Toast.makeText(this, "Не найдено приложение для открытия ссылки", Toast.LENGTH_SHORT).show() }
    }

    private companion object {
        /**
         * Matches http or https followed by every character up to the next whitespace.
         */
        val LINK_REGEX = Regex("""https?://[^\s]+""")
    }
}
