/*
 * The chat screen for a private chat or a group. A private chat syncs the server history into Room
 * and shows what ChatRepository.observe emits; a group loads its history from the server and keeps
 * it in memory, updated by live socket events. Both send text, replies, reactions, deletes, albums
 * and files, open a call, and keep the scroll position of each chat across visits.
 */
package com.example.messapp

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.util.Base64
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.imageview.ShapeableImageView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The internal members serve the helper objects built with this activity (IncomingWsHandler,
 * PeerReadMarker, LocalMessagesCollector and the scroll runnables).
 */
class ChatActivity : BaseActivity() {

    /**
     * position is an adapter position; offset is the item's top in pixels measured from the list's
     * top padding.
     */
    data class ScrollAnchor(val position: Int, val offset: Int)
    /**
     * base64 holds the encoded content, while size is the raw byte count before encoding.
     */
    data class FilePayload(val name: String, val mime: String, val base64: String, val size: Long)

    private companion object {
        /**
         * Images go out in albums of at most this many, e.g. 23 picked images become three
         * requests of 10, 10 and 3.
         */
        const val ALBUM_CHUNK = 10
        const val SCROLL_PREFS = "chat_scroll"
    }

    /**
     * This same list object is handed to MessageAdapter, so each change here is followed by
     * adapter.refresh() for the rows to update.
     */
    internal val messages = mutableListOf<ChatMessage>()
    internal var adapter: MessageAdapter? = null
    internal lateinit var recyclerView: RecyclerView
    internal lateinit var textStatus: TextView
    internal var otherUsername: String = ""
        private set
    internal var myUsername: String = ""
        private set
    internal var isGroup = false
        private set
    internal var groupId: Long? = null
        private set
    internal var otherBlockedByMe = false
    /**
     * onPause saves the scroll position only once this is true. In groups it is set after the
     * history load, so an early pause cannot overwrite a saved position with an empty list.
     */
    internal var initialScrollDone = false

    private var displayName = ""
    private var avatarUrl = ""
    private var replyTo: ChatMessage? = null
    private val members = mutableMapOf<String, UserShort>()
    private lateinit var layoutManager: LinearLayoutManager
    private lateinit var buttonScrollDown: ImageButton
    private lateinit var editText: EditText
    private lateinit var replyPreview: LinearLayout
    private val scrollDownUpdater = ScrollDownButtonUpdater(this)

    /**
     * An empty selection (picker cancelled) sends nothing.
     */
    private val pickFiles = registerForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        if (uris.isNotEmpty()) sendAttachments(uris)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)
        applyInsetsToTopBar()

        otherUsername = intent.getStringExtra("USERNAME").orEmpty()
        displayName = intent.getStringExtra("DISPLAY_NAME")?.takeIf { it.isNotBlank() } ?: otherUsername
        // The -1 default and any non-positive id become null.
        groupId = intent.getLongExtra("GROUP_ID", -1L).takeIf { it > 0L }
        isGroup = intent.getBooleanExtra("IS_GROUP", false)
        avatarUrl = intent.getStringExtra("AVATAR_URL").orEmpty()
        // The own username is trimmed and lowercased. It is compared with fromUser and used in
        // scroll keys in that form.
        myUsername = SessionManager(this).getUsername()?.trim()?.lowercase().orEmpty()

        textStatus = findViewById(R.id.textStatus)
        findViewById<TextView>(R.id.textDisplayName).text = displayName
        val avatar = findViewById<ShapeableImageView>(R.id.imageAvatar)
        if (isGroup) {
            AvatarHelper.loadGroupAvatar(avatar, groupId ?: 0L, displayName, avatarUrl)
            textStatus.text = "группа"
            findViewById<View>(R.id.topBar).setOnClickListener {
                startActivity(Intent(this, GroupProfileActivity::class.java).putExtra("GROUP_ID", groupId ?: -1L))
            }
        } else {
            AvatarHelper.loadAvatar(avatar, otherUsername, displayName, avatarUrl)
        }
        findViewById<View>(R.id.buttonBack).setOnClickListener { finish() }
        findViewById<View>(R.id.buttonCall).setOnClickListener { startCall() }
        findViewById<View>(R.id.buttonMore).setOnClickListener { showMenu(it) }

        recyclerView = findViewById(R.id.recyclerViewMessages)
        // stackFromEnd keeps a short history pinned to the bottom of the screen.
        layoutManager = LinearLayoutManager(this).apply { stackFromEnd = true }
        recyclerView.layoutManager = layoutManager
        adapter = MessageAdapter(
            messages, myUsername, isGroup,
            getDisplayName = { members[it]?.displayName ?: it },
            getAvatarUrl = { members[it]?.avatarUrl },
            onReply = { showReply(it) },
            onCopy = { copyText(it) },
            onDelete = { confirmDelete(it) },
            onReaction = { msg, emoji -> react(msg, emoji) }
        )
        recyclerView.adapter = adapter
        // Removing before posting collapses a burst of scroll events into one pending
        // scroll-button update.
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                rv.removeCallbacks(scrollDownUpdater)
                rv.post(scrollDownUpdater)
            }
        })
        buttonScrollDown = findViewById(R.id.buttonScrollDown)
        buttonScrollDown.setOnClickListener { scrollToBottom() }

        replyPreview = findViewById(R.id.replyPreviewLayout)
        findViewById<View>(R.id.buttonReplyCancel).setOnClickListener { clearReply() }
        editText = findViewById(R.id.editTextMessage)
        findViewById<View>(R.id.buttonSend).setOnClickListener { sendText(it) }
        findViewById<View>(R.id.buttonAttach).setOnClickListener { pickFiles.launch("*/*") }

        // A failed ensureReady only shows a toast; loading goes on regardless.
        lifecycleScope.launch {
            if (!ChatRepository.ensureReady(this@ChatActivity)) {
                Toast.makeText(this@ChatActivity, "Нет соединения с сервером", Toast.LENGTH_SHORT).show()
            }
            if (isGroup) {
                // The group collector is started as a child before the history load, so messages
                // that arrive meanwhile reach the list and are merged in loadGroupHistory.
                launch { MessagingClient.incomingFlow.collect(IncomingWsHandler(this@ChatActivity)) }
                loadGroupInfo()
                loadGroupHistory()
            } else {
                launch { MessagingClient.incomingFlow.collect(PeerReadMarker(this@ChatActivity)) }
                loadUserStatus(otherUsername)
                ChatRepository.sync(otherUsername)
                // collect suspends for the rest of the activity's life, so nothing after it in
                // this coroutine would run.
                ChatRepository.observe(otherUsername).collect(LocalMessagesCollector(this@ChatActivity))
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Refreshes a private peer's status on return, but only while the socket is connected.
        if (!isGroup && MessagingClient.isConnected()) loadUserStatus(otherUsername)
    }

    override fun onPause() {
        super.onPause()
        // The position is saved by message id rather than adapter position, so it survives new
        // messages. Near the bottom, or with nothing visible, the saved keys are removed and the
        // next visit opens at the bottom.
        if (!initialScrollDone) return
        val prefs = getSharedPreferences(SCROLL_PREFS, Context.MODE_PRIVATE).edit()
        val key = scrollKey()
        val first = layoutManager.findFirstVisibleItemPosition()
        val pos = if (isNearBottom() || first < 0) null
        else (first..layoutManager.findLastVisibleItemPosition()).firstOrNull { adapter?.messageIdAt(it) != null }
        val id = pos?.let { adapter?.messageIdAt(it) }
        if (pos == null || id == null) {
            prefs.remove("${key}_id").remove("${key}_offset")
        } else {
            val top = layoutManager.findViewByPosition(pos)?.top ?: 0
            prefs.putLong("${key}_id", id).putInt("${key}_offset", top - recyclerView.paddingTop)
        }
        prefs.apply()
    }

    /**
     * The key includes the own username, so accounts on one device keep separate positions, e.g.
     * "alice_group_7" or "alice_bob".
     */
    private fun scrollKey() = "${myUsername}_" + if (isGroup) "group_$groupId" else otherUsername

    /**
     * A blank token counts as absent.
     */
    private fun token(): String? = SessionManager(this).getToken()?.takeIf { it.isNotBlank() }

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

    // ---- groups ----

    private suspend fun loadGroupInfo() {
        // On failure the members map stays as it was and names fall back to usernames. On success
        // entries are added or replaced by username.
        val resp = MessagingClient.send(WsMessage(type = "get_group_info", token = token(), groupId = groupId))
        if (resp.success != true) return
        resp.groupMembersFull.orEmpty().forEach { members[it.username] = it }
        textStatus.text = "участников: ${members.size}"
        adapter?.refresh()
    }

    /**
     * History is paged forward by id, starting from afterId 0. Each next request uses the largest
     * id of the previous page, e.g. a page with ids 1..50 gives afterId 50.
     */
    private suspend fun loadGroupHistory() {
        val history = mutableListOf<ChatMessage>()
        var after = 0L
        do {
            val resp = MessagingClient.send(WsMessage(type = "get_messages", token = token(), groupId = groupId, afterId = after))
            if (resp.success != true) {
                toast(resp.message ?: "Не удалось загрузить сообщения")
                break
            }
            val page = resp.messages.orEmpty()
            history += page
            // A page without any id ends paging, because the elvis break leaves the loop.
            after = page.mapNotNull { it.id }.maxOrNull() ?: break
        } while (resp.hasMore == true)
        // Messages that arrived live while the history was loading are kept.
        val ids = history.mapNotNull { it.id }.toSet()
        // What is already in messages but absent from the fetched history arrived live during the
        // load.
        val live = messages.filter { it.id !in ids }
        messages.clear()
        messages += (history + live).sortedWith(LoadMessagesAscendingComparator())
        adapter?.refresh()
        initialScrollDone = true
        // Restoring waits for a post so the adapter has laid out the new rows first.
        recyclerView.post { restoreScrollPosition() }
    }

    internal fun handleIncomingMessage(cm: ChatMessage?) {
        // Only messages of this group are accepted. An id already in the list is ignored, so the
        // same message arriving from a send response and from elsewhere is shown once.
        if (cm == null || !isGroup || cm.groupId != groupId) return
        if (cm.id != null && messages.any { it.id == cm.id }) return
        // Decided before adding, since adding changes the item count. Own messages always scroll
        // to the bottom.
        val stick = isNearBottom() || cm.fromUser == myUsername
        messages.add(cm)
        adapter?.refresh()
        recyclerView.post { if (stick) scrollToBottom() else updateScrollDownButton() }
    }

    internal fun updateGroupMessageReactions(id: Long, reactions: List<MessageReaction>) {
        val i = messages.indexOfFirst { it.id == id }
        if (i < 0) return
        // The item is replaced with a copy that has the new reactions; an unknown id changes
        // nothing.
        messages[i] = messages[i].copy(reactions = reactions)
        adapter?.refresh()
    }

    internal fun removeMessageFromList(id: Long) {
        // Nothing is refreshed when no message had that id.
        if (messages.removeAll { it.id == id }) {
            adapter?.refresh()
            recyclerView.post { updateScrollDownButton() }
        }
    }

    // ---- private chat status and reads ----

    internal fun loadUserStatus(username: String) {
        lifecycleScope.launch {
            val resp = MessagingClient.send(WsMessage(type = "get_user_status", token = token(), username = username))
            if (resp.success != true) return@launch
            // The flag drives the block/unblock menu label and is updated only on a successful
            // reply.
            otherBlockedByMe = resp.blockedByMe == true
            val lastSeen = resp.lastSeen
            textStatus.visibility = View.VISIBLE
            // Blocking in either direction hides the real status. After that, online wins over
            // last seen, and with neither the status is "recently".
            textStatus.text = when {
                otherBlockedByMe || resp.blocked == true -> "был(а) давно"
                resp.online == true -> "в сети"
                lastSeen != null -> "был(а) в сети " + SimpleDateFormat("d MMMM HH:mm", Locale("ru")).format(Date(lastSeen))
                else -> "был(а) недавно"
            }
        }
    }

    internal fun markPrivateRead(ids: List<Long>) {
        // Groups and empty id lists send nothing.
        if (isGroup || ids.isEmpty()) return
        lifecycleScope.launch { ChatRepository.markRead(otherUsername, ids) }
    }

    internal fun markVisibleMessagesRead() {
        // Only the peer's unread messages that have ids and are not call entries are marked read.
        markPrivateRead(messages.filter {
            it.fromUser == otherUsername && it.isRead != true && it.kind != "call"
        }.mapNotNull { it.id })
    }

    // ---- scrolling ----

    fun captureScrollAnchor(): ScrollAnchor? {
        val pos = layoutManager.findFirstVisibleItemPosition()
        // Returns null when no row is laid out yet.
        if (pos == RecyclerView.NO_POSITION) return null
        val top = layoutManager.findViewByPosition(pos)?.top ?: 0
        return ScrollAnchor(pos, top - recyclerView.paddingTop)
    }

    fun isNearBottom(): Boolean {
        val count = adapter?.itemCount ?: 0
        val last = layoutManager.findLastVisibleItemPosition()
        // Counts as near the bottom when the last visible row is within the final three, e.g. with
        // 40 items, last visible 37 is near and 36 is not. An empty list also counts as near.
        return count == 0 || last == RecyclerView.NO_POSITION || last >= count - 3
    }

    fun applyScrollAnchor(anchor: ScrollAnchor?) {
        val count = adapter?.itemCount ?: 0
        if (anchor == null || count == 0) return
        // The saved position is clamped to the current list, e.g. an anchor at 50 on 30 items goes
        // to 29.
        layoutManager.scrollToPositionWithOffset(anchor.position.coerceAtMost(count - 1), anchor.offset)
    }

    fun scrollToBottom() {
        val count = adapter?.itemCount ?: 0
        // Scrolls right away, then again after the next layout through the posted runnable.
        if (count > 0) recyclerView.scrollToPosition(count - 1)
        recyclerView.post(ScrollToBottomRunnable(this))
    }

    fun restoreScrollPosition() {
        val prefs = getSharedPreferences(SCROLL_PREFS, Context.MODE_PRIVATE)
        val key = scrollKey()
        // Only a positive saved id is looked up. Without one, or when the message is no longer in
        // the list, the chat opens at the bottom.
        val pos = prefs.getLong("${key}_id", -1L).takeIf { it > 0L }
            ?.let { adapter?.positionOfMessageId(it) } ?: -1
        if (pos < 0) {
            scrollToBottom()
        } else {
            layoutManager.scrollToPositionWithOffset(pos, prefs.getInt("${key}_offset", 0))
        }
        recyclerView.post(RestoreScrollRunnable(this))
    }

    fun updateScrollDownButton() {
        buttonScrollDown.visibility = if (isNearBottom()) View.GONE else View.VISIBLE
    }

    // ---- sending ----

    private fun sendText(button: View) {
        // Whitespace-only input sends nothing. The reply target is captured now, so clearing it
        // during the send does not change the request.
        val text = editText.text.toString().trim()
        if (text.isEmpty()) return
        val replyId = replyTo?.id
        // The button stays disabled until the result arrives, which blocks double sends. On
        // failure the typed text is kept.
        button.isEnabled = false
        lifecycleScope.launch {
            val result = if (isGroup) {
                val resp = MessagingClient.send(
                    WsMessage(type = "send_message", token = token(), groupId = groupId, text = text, replyToId = replyId)
                )
                // A group send adds the returned message right away through handleIncomingMessage;
                // a private send goes through ChatRepository.
                if (resp.success == true) handleIncomingMessage(resp.chatMessage)
                ChatRepository.SendResult(resp.success == true, resp.message)
            } else {
                ChatRepository.sendText(otherUsername, text, replyId)
            }
            button.isEnabled = true
            if (result.ok) {
                editText.setText("")
                clearReply()
            } else {
                toast(result.error ?: "Ошибка отправки")
            }
        }
    }

    private fun sendAttachments(uris: List<Uri>) {
        // Without a token the attachments are dropped after a toast.
        val token = token() ?: return toast("Сессия истекла")
        lifecycleScope.launch {
            // One counter collects failures from encoding, reading files and sending, and the
            // final toast reports the total.
            val failures = AtomicInteger()
            val (images, files) = withContext(Dispatchers.IO) {
                val images = ImageBase64Encoder(uris, this@ChatActivity, failures).encode()
                val requests = FileRequestResolver(uris, this@ChatActivity).resolve()
                val files = runCatching { FilePayloadReader(requests, this@ChatActivity).read() }
                    .getOrElse { failures.addAndGet(requests.size); emptyList() }
                images to files
            }
            val replies = images.chunked(ALBUM_CHUNK).map { AlbumSendRequest(token, this@ChatActivity, it).send() } +
                files.map { FileSendRequest(token, this@ChatActivity, it).send() }
            for (resp in replies) {
                val cm = resp.chatMessage
                // A reply that is not a success, or that carries no message, counts as a failure.
                // Otherwise a group message goes into the list and a private message is saved
                // through ChatRepository.
                if (resp.success != true || cm == null) failures.incrementAndGet()
                else if (isGroup) handleIncomingMessage(cm)
                else ChatRepository.saveSentMessage(otherUsername, cm)
            }
            if (failures.get() > 0) toast("Не удалось отправить вложений: ${failures.get()}")
        }
    }

    internal fun encodeImage(uri: Uri): String? = runCatching {
        // The whole stream is read into memory and encoded without line breaks. A null stream or
        // any exception gives null.
        contentResolver.openInputStream(uri)?.use { Base64.encodeToString(it.readBytes(), Base64.NO_WRAP) }
    }.getOrNull()

    internal fun readFilePayload(uri: Uri, mime: String): FilePayload {
        // The name comes from DISPLAY_NAME, then from the URI's last path segment, and finally the
        // literal "file".
        val name = contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        } ?: uri.lastPathSegment ?: "file"
        // An unopenable stream throws through error(); sendAttachments catches that inside its
        // runCatching.
        val bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: error("Не удалось открыть файл")
        return FilePayload(name, mime, Base64.encodeToString(bytes, Base64.NO_WRAP), bytes.size.toLong())
    }

    // ---- message actions ----

    private fun showReply(msg: ChatMessage) {
        replyTo = msg
        // In groups the name is the member's display name or the username. In private chats it is
        // the peer's display name, or "Вы" for your own message.
        findViewById<TextView>(R.id.replyPreviewName).text = when {
            isGroup -> members[msg.fromUser]?.displayName ?: msg.fromUser
            msg.fromUser == otherUsername -> displayName
            else -> "Вы"
        }
        // A message with blank text is previewed with the photo label.
        findViewById<TextView>(R.id.replyPreviewText).text = msg.text.ifBlank { "📷 Фото" }
        replyPreview.visibility = View.VISIBLE
        editText.requestFocus()
    }

    private fun clearReply() {
        replyTo = null
        replyPreview.visibility = View.GONE
    }

    private fun copyText(msg: ChatMessage) {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("message", msg.text))
        toast("Скопировано")
    }

    private fun react(msg: ChatMessage, emoji: String) {
        // Messages without an id cannot take reactions. A group updates its list from the server's
        // reactions; a private chat relies on ChatRepository.
        val id = msg.id ?: return
        lifecycleScope.launch {
            if (isGroup) {
                val resp = MessagingClient.send(WsMessage(type = "set_reaction", token = token(), id = id, emoji = emoji))
                if (resp.success == true) updateGroupMessageReactions(id, resp.reactions ?: emptyList())
                else toast(resp.message ?: "Не удалось поставить реакцию")
            } else {
                val result = ChatRepository.setReaction(otherUsername, id, emoji)
                if (!result.ok) toast(result.error ?: "Не удалось поставить реакцию")
            }
        }
    }

    private fun confirmDelete(msg: ChatMessage) {
        val id = msg.id ?: return
        // Choice index 1 ("Удалить у всех") is passed on as true, meaning delete for everyone.
        AlertDialog.Builder(this)
            .setTitle("Удалить сообщение?")
            .setItems(arrayOf("Удалить у меня", "Удалить у всех")) { _, which ->
                lifecycleScope.launch { deleteMessageFromChat(id, which == 1) }
            }
            .setNegativeButton("Отмена", null)
            .show()
    }

    // ---- menu and calls ----

    private fun showMenu(anchor: View) {
        val popup = PopupMenu(this, anchor)
        if (isGroup) {
            popup.menu.add(0, 1, 0, "Информация о группе")
        } else {
            popup.menu.add(0, 2, 0, "Очистить историю")
            popup.menu.add(0, 3, 1, "Удалить чат")
            // The label uses the block state from the last status reply, and toggleBlock gets that
            // same value.
            popup.menu.add(0, 4, 2, if (otherBlockedByMe) "Разблокировать" else "Заблокировать")
        }
        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                1 -> startActivity(Intent(this, GroupProfileActivity::class.java).putExtra("GROUP_ID", groupId ?: -1L))
                2 -> lifecycleScope.launch { clearHistory() }
                3 -> lifecycleScope.launch { deleteChat() }
                4 -> lifecycleScope.launch { toggleBlock(otherBlockedByMe) }
            }
            true
        }
        popup.show()
    }

    private fun startCall() {
        // A call is refused while either a private or a group call is active.
        if (CallManager.isBusy() || GroupCallManager.isBusy()) return toast("Линия занята")
        val intent = if (isGroup) {
            // A missing group id is sent as -1.
            Intent(this, GroupCallActivity::class.java)
                .putExtra(GroupCallManager.EXTRA_GROUP_ID, groupId ?: -1L)
                .putExtra(GroupCallManager.EXTRA_GROUP_NAME, displayName)
                .putExtra(GroupCallManager.EXTRA_DIRECTION, GroupCallManager.DIRECTION_OUT)
        } else {
            Intent(this, CallActivity::class.java)
                .putExtra(CallManager.EXTRA_PEER, otherUsername)
                .putExtra(CallManager.EXTRA_DISPLAY_NAME, displayName)
                .putExtra(CallManager.EXTRA_AVATAR_URL, avatarUrl)
                .putExtra(CallManager.EXTRA_DIRECTION, CallManager.DIRECTION_OUT)
        }
        startActivity(intent)
    }
}
