/*
 * The private chat. ChatActivity, ChatRepository and Room against the server stand-in, alice
 * signed in, a Peer playing the other user.
 */
package com.example.messapp

import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.stubserver.StubServer
import com.google.android.material.chip.ChipGroup
import java.io.ByteArrayInputStream
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ChatTest {
    /**
     * Set in setUp by signIn; its token is used to query the server as alice.
     */
    private lateinit var session: SessionManager

    @Before fun setUp() {
        resetAll()
        session = signIn("alice")
    }

    @After fun tearDown() = closeActivities()

    /**
     * Content provider registered under test.files in the album test. getType gives pdf for paths
     * ending .pdf and png otherwise; the other operations do nothing.
     */
    class Files : ContentProvider() {
        override fun onCreate() = true
        override fun getType(uri: Uri) = if (uri.path!!.endsWith(".pdf")) "application/pdf" else "image/png"
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
        override fun insert(u: Uri, v: ContentValues?) = null
        override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
    }

    /**
     * Controllers of the activities start has opened, so a test can pause or resume the latest
     * one.
     */
    private val screens = mutableListOf<ActivityController<*>>()

    private fun <T : Activity> start(cls: Class<T>, intent: Intent = Intent(app, cls)): T =
        controller(cls, intent).also { screens += it }.setup().get()

    /**
     * Waits until history has reached the activity's message list, so callers can read it at once.
     */
    private fun open(peer: String, name: String = peer): ChatActivity = start(
        ChatActivity::class.java,
        Intent(app, ChatActivity::class.java).putExtra("USERNAME", peer).putExtra("DISPLAY_NAME", name)
    ).also { chat -> waitUntil(message = "history") { chat.messages.isNotEmpty() } }

    /**
     * Advances the main looper by 50 ms so posted UI work and scroll callbacks run.
     */
    private fun tick() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    /**
     * All local rows for alice and the peer, including those flagged deleted.
     */
    private fun rows(peer: String) = runBlocking { ChatRepository.dao().all("alice", peer) }

    @Suppress("UNCHECKED_CAST")
    private fun RecyclerView.row(pos: Int): View = (adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>).let { a ->
        a.createViewHolder(this, a.getItemViewType(pos)).also { a.bindViewHolder(it, pos) }.itemView
    }

    /**
     * positionOfMessageId maps a server id to its adapter position, which counts date separator
     * rows as well.
     */
    private fun ChatActivity.rowOf(id: Long) = recyclerView.row(adapter!!.positionOfMessageId(id))


    /**
     * Depth-first search for the first TextView whose text equals the label.
     */
    private fun View.find(label: String): View? = when {
        this is TextView && text.toString() == label -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(label) }
        else -> null
    }

    /**
     * A long press needs the real laid-out row. The list is scrolled to it and the looper advanced
     * until a holder exists for that position. The label is then clicked in the popup window that
     * opens.
     */
    private fun ChatActivity.messageMenu(id: Long, label: String) {
        val pos = adapter!!.positionOfMessageId(id)
        recyclerView.scrollToPosition(pos)
        var row: View? = null
        waitUntil(message = "row $id on screen") {
            tick()
            recyclerView.findViewHolderForAdapterPosition(pos)?.itemView.also { row = it } != null
        }
        row!!.performLongClick()
        shadowOf(app as Application).latestPopupWindow.contentView.find(label)!!.performClick()
    }

    /**
     * Picks the popup item by title and calls the listener the chat registered; first throws if no
     * title matches.
     */
    private fun ChatActivity.chatMenu(title: String) {
        findViewById<View>(R.id.buttonMore).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        val item = (0 until popup.menu.size()).map { popup.menu.getItem(it) }.first { it.title == title }
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(item)
    }

    private fun ChatActivity.send(text: String) {
        findViewById<EditText>(R.id.editTextMessage).setText(text)
        findViewById<View>(R.id.buttonSend).performClick()
    }

    /**
     * Ids the server returns to alice for this peer, independent of the local database.
     */
    private fun aliceSees(peer: String) = Peer.request(
        WsMessage(type = "get_messages", token = session.getToken(), toUser = peer)
    ).messages!!.map { it.id }

    @Test
    fun historyShowsDaySeparatorsCallRowsChecksAndKeepsItsPlace() {
        // Carol's 30 messages get ids 10 to 39, after her seeded 3, 4 and 5.
        Peer.login("carol").use { c -> repeat(30) { c.send(WsMessage(type = "send_message", toUser = "alice", text = "Сообщение $it")) } }
        val chat = open("carol")
        assertEquals((3L..5L) + (10L..39L), rows("carol").map { it.serverId })
        // 33 messages in all: 3 seeded plus 30 new. Opening the chat marks every incoming one
        // read.
        waitUntil(message = "all shown, incoming read") { chat.messages.size == 33 && chat.messages.all { it.isRead == true } }
        // 35 adapter items: 33 messages plus 2 date separators.
        val views = (0 until chat.adapter!!.itemCount).map { chat.recyclerView.row(it) }
        val days = views.mapNotNull { it.findViewById<TextView>(R.id.textDate)?.text?.toString() }
        assertTrue(days[0], days.size == 2 && days[0].startsWith("1 января") && days[1] == "Сегодня")
        // Position 0 is the first separator, 1 to 3 hold the seeded messages, 4 is the Сегодня
        // separator and 5 is Сообщение 0. Row 1 shows read checks, row 2 none, and row 3 is a call
        // row.
        assertEquals("Прочитано", views[1].findViewById<View>(R.id.imageChecks).contentDescription)
        assertEquals(View.GONE, views[2].findViewById<View>(R.id.imageChecks).visibility)
        assertEquals("Исходящий звонок · 2:05", views[3].text(R.id.textCallLabel))
        assertEquals("Сообщение 0", views[5].text(R.id.textMessage))
        val down = chat.findViewById<View>(R.id.buttonScrollDown)
        assertEquals(View.GONE, down.visibility)
        chat.recyclerView.scrollToPosition(0)
        waitUntil(message = "scrolled up") { tick(); down.visibility == View.VISIBLE }
        // The first screen is paused, then a second one is opened. The second is expected to come
        // back near the top, where the first was left.
        screens.last().pause()
        val again = open("carol")
        val layout = again.recyclerView.layoutManager as LinearLayoutManager
        waitUntil(message = "place restored") { tick(); layout.findFirstVisibleItemPosition() in 0..1 }
        again.findViewById<View>(R.id.buttonScrollDown).performClick()
        // The button scrolls to the last item, index 34 of 35.
        waitUntil(message = "at the bottom") { tick(); layout.findLastVisibleItemPosition() == 34 }
    }

    @Test
    fun sendTextReplyWithQuoteAndCopy(): Unit = Peer.login("boris").use { boris ->
        val chat = open("boris", "Борис Петров")
        // Copy puts message 8's text on the clipboard.
        chat.messageMenu(8, "Копировать")
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals("Завтра встречаемся в 10?", clip.getItemAt(0).text.toString())
        val preview = chat.findViewById<View>(R.id.replyPreviewLayout)
        // Replying to 9 and then cancelling hides the preview; the later reply targets 8.
        chat.messageMenu(9, "Ответить")
        chat.findViewById<View>(R.id.buttonReplyCancel).performClick()
        assertEquals(View.GONE, preview.visibility)
        chat.messageMenu(8, "Ответить")
        assertEquals(View.VISIBLE, preview.visibility)
        // The preview names the peer by the DISPLAY_NAME given to open.
        assertEquals("Борис Петров", chat.findViewById<TextView>(R.id.replyPreviewName).text.toString())
        chat.send("Да, в 10")
        val sent = boris.awaitPush("new_message").chatMessage!!
        // The push to Boris carries both the text and replyToId 8.
        assertEquals("Да, в 10" to 8L, sent.text to sent.replyToId)
        waitUntil(message = "sent row") { chat.messages.any { it.id == sent.id } }
        // The sent row quotes the text of the message it replies to.
        assertEquals("Завтра встречаемся в 10?", chat.rowOf(sent.id!!).text(R.id.replyText))
        // After sending, the reply preview is hidden and the input is cleared.
        assertEquals(View.GONE, preview.visibility)
        assertEquals("", chat.findViewById<EditText>(R.id.editTextMessage).text.toString())
    }

    @Test
    fun reactionsGoBothWaysAndShowAsChips(): Unit = Peer.login("boris").use { boris ->
        val chat = open("boris")
        chat.messageMenu(9, "👍")
        val push = boris.awaitPush("message_reaction")
        // The push lists the emoji with count 1 and alice as its only reactor.
        assertEquals(9L to listOf(MessageReaction("👍", 1, listOf("alice"))), push.id to push.reactions)
        waitUntil(message = "own reaction") { chat.messages.first { it.id == 9L }.reactions.isNotEmpty() }
        boris.send(WsMessage(type = "set_reaction", id = 9, emoji = "🔥"))
        // Boris's 🔥 arrives as a second reaction on the same message.
        waitUntil(message = "two reactions") { chat.messages.first { it.id == 9L }.reactions.size == 2 }
        val chips = chat.rowOf(9).findViewById<ChipGroup>(R.id.reactionGroup)
        assertEquals(listOf("👍 1", "🔥 1"), (0 until chips.childCount).map { (chips.getChildAt(it) as TextView).text.toString() })
    }

    @Test
    fun deleteForMeAndForEveryone(): Unit = Peer.login("boris").use { boris ->
        val chat = open("boris")
        chat.messageMenu(1, "Удалить")
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        waitUntil(message = "deleted for me") { chat.messages.none { it.id == 1L } }
        chat.messageMenu(2, "Удалить")
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        assertEquals(2L, boris.awaitPush("message_deleted").id)
        waitUntil(message = "deleted for all") { chat.messages.none { it.id == 2L } }
        // Boris's delete for all removes 8 from alice's open chat too.
        boris.send(WsMessage(type = "delete_message", id = 8, deleteForAll = true))
        waitUntil(message = "deleted by the peer") { chat.messages.none { it.id == 8L } }
        // The server now returns only 9 to alice, while Boris still sees 1, deleted on alice's
        // side alone. Messages 2 and 8 are gone for both.
        assertEquals(listOf(9L), aliceSees("boris"))
        assertEquals(listOf(1L, 9L), boris.send(WsMessage(type = "get_messages", toUser = "alice")).messages!!.map { it.id })
    }

    @Test
    fun sendAlbumAndFileThenOpenThem(): Unit = Peer.login("boris").use { boris ->
        Robolectric.setupContentProvider(Files::class.java, "test.files")
        val uris = listOf("a.png", "b.png", "doc.pdf").map { Uri.parse("content://test.files/$it") }
        // Each stream holds its path text, so doc.pdf's size is the 8 bytes of /doc.pdf.
        uris.forEach { shadowOf(app.contentResolver).registerInputStream(it, ByteArrayInputStream(it.path!!.toByteArray())) }
        val chat = open("boris")
        chat.findViewById<View>(R.id.buttonAttach).performClick()
        val pick = shadowOf(chat).nextStartedActivityForResult.intent
        val clip = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        // Three files come back in one result. The two images go out as one album message and the
        // pdf as a separate file message, album first.
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, Intent().apply { clipData = clip })
        val album = boris.awaitPush("new_message").chatMessage!!
        val file = boris.awaitPush("new_message").chatMessage!!
        assertEquals(2, album.imageUrls!!.size)
        assertEquals(Triple("doc.pdf", "application/pdf", 8L), Triple(file.fileName, file.fileMime, file.fileSize))
        waitUntil(message = "attachments stored") { chat.messages.any { it.id == file.id } && chat.messages.any { it.id == album.id } }
        // Drains the activities started so far, so the next read returns the one the click starts.
        while (shadowOf(chat).nextStartedActivity != null) Unit
        chat.rowOf(album.id!!).findViewById<View>(R.id.albumImage1).performClick()
        val full = shadowOf(chat).nextStartedActivity
        // albumImage1 opens the album's second URL, prefixed with the chat host.
        assertEquals("https://chat-host.example" + album.imageUrls!![1], full.getStringExtra("IMAGE_URL"))
        // The fullscreen viewer started from that intent must not finish on launch.
        assertFalse(start(FullscreenImageActivity::class.java, full).isFinishing)
        val fileRow = chat.rowOf(file.id!!)
        assertEquals("doc.pdf", fileRow.text(R.id.fileNameText))
        fileRow.findViewById<View>(R.id.fileContainer).performClick()
        // The started intent carries the viewer intent in EXTRA_INTENT. That intent holds
        // ACTION_VIEW, the pdf type and the full file URL.
        val view = shadowOf(chat).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_VIEW to "application/pdf", view.action to view.type)
        assertEquals("https://chat-host.example" + file.fileUrl, view.data.toString())
    }

    @Test
    fun clearHistoryThenDeleteChatFromTheMenu() {
        val chat = open("boris")
        chat.chatMenu("Очистить историю")
        // Clearing counts as done once its toast appears.
        waitUntil(message = "cleared") { ShadowToast.getTextOfLatestToast() == "История очищена" }
        // Cleared history leaves local rows flagged deleted rather than removed, and the server
        // returns nothing to alice.
        assertTrue(chat.messages.isEmpty() && rows("boris").all { it.deleted })
        assertEquals(emptyList<Long>(), aliceSees("boris"))
        // Deleting the chat finishes the activity and drops boris from the dialogs the server
        // returns.
        chat.chatMenu("Удалить чат")
        waitUntil(message = "chat closed") { chat.isFinishing }
        val dialogs = Peer.request(WsMessage(type = "get_dialogs", token = session.getToken())).dialogs!!
        assertFalse(dialogs.any { it.username == "boris" })
    }

    @Test
    fun blockAndUnblockFromTheMenuWithTheStatusLine() {
        // Not wrapped in use, because this session is closed midway to reach the last-seen status.
        val boris = Peer.login("boris")
        val chat = open("boris")
        val status = chat.findViewById<TextView>(R.id.textStatus)
        waitUntil(message = "online") { status.text.toString() == "в сети" }
        chat.chatMenu("Заблокировать")
        waitUntil(message = "blocked") { chat.otherBlockedByMe }
        // While blocked, the peer's status reads as seen long ago even though Boris is still
        // connected.
        assertEquals("был(а) давно", status.text.toString())
        val refused = boris.send(WsMessage(type = "send_message", toUser = "alice", text = "Эй"))
        // While alice blocks him, the server refuses Boris's message with this text.
        assertEquals("Пользователь ограничил сообщения", refused.message)
        chat.chatMenu("Разблокировать")
        waitUntil(message = "unblocked") { !chat.otherBlockedByMe && status.text.toString() == "в сети" }
        assertEquals(true, boris.send(WsMessage(type = "send_message", toUser = "alice", text = "Эй")).success)
        // After Boris leaves, the server is polled until it reports him offline.
        boris.close()
        val asked = WsMessage(type = "get_user_status", token = session.getToken(), username = "boris")
        waitUntil(message = "peer offline") { Peer.request(asked).online == false }
        // Pause and resume make the chat ask for the status again, which now shows a last-seen
        // time.
        screens.last().pause().resume()
        waitUntil(message = "last seen") { status.text.startsWith("был(а) в сети ") }
    }

    @Test
    fun readReceiptsBothWays(): Unit = Peer.login("boris").use { boris ->
        val chat = open("boris")
        // Opening the chat marks Boris's unread 8 and 9 read, and they reach him as one push.
        assertEquals(listOf(8L, 9L), boris.awaitPush("messages_read").messageIds)
        chat.send("Прочитай")
        val sent = boris.awaitPush("new_message").chatMessage!!.id!!
        waitUntil(message = "sent row") { chat.messages.any { it.id == sent } }
        // A sent message the peer has not read yet shows the Отправлено checks.
        assertEquals("Отправлено", chat.rowOf(sent).findViewById<View>(R.id.imageChecks).contentDescription)
        boris.send(WsMessage(type = "mark_read", messageIds = listOf(sent)))
        waitUntil(message = "read by peer") { chat.messages.first { it.id == sent }.isRead == true }
        assertEquals("Прочитано", chat.rowOf(sent).findViewById<View>(R.id.imageChecks).contentDescription)
    }

    @Test
    fun liveMessagesReachTheListAndTheOpenChat(): Unit = Peer.login("boris").use { boris ->
        val list = start(ChatListActivity::class.java).findViewById<RecyclerView>(R.id.recyclerViewDialogs)
        fun borisRow() = (0 until list.adapter!!.itemCount).map { list.row(it) }
            .firstOrNull { it.text(R.id.textDisplayName) == "Борис Петров" }
        // Boris's dialog starts with 2 unread; the new message raises it to 3.
        waitUntil(message = "dialogs") { borisRow()?.text(R.id.textUnreadCount) == "2" }
        boris.send(WsMessage(type = "send_message", toUser = "alice", text = "Ты где?"))
        waitUntil(message = "list preview") { tick(); borisRow()?.text(R.id.textLastMessage) == "Ты где?" }
        assertEquals("3", borisRow()!!.text(R.id.textUnreadCount))
        val chat = open("boris")
        // A chat opened after the message arrived already has it as its last entry.
        assertEquals("Ты где?", chat.messages.last().text)
        val live = boris.send(WsMessage(type = "send_message", toUser = "alice", text = "Я рядом")).chatMessage!!.id!!
        waitUntil(message = "live message") { chat.messages.last().id == live }
        // Boris gets a read receipt that includes the live message, so the open chat marks
        // messages read as they arrive.
        boris.awaitPush("messages_read") { live in it.messageIds.orEmpty() }
    }

    @Test
    fun backgroundSyncRepairAndReconnect() {
        ChatRepository.init(app)
        // A local boris row with an id the server lacks; the startup repair is expected to flag it
        // deleted.
        val gone = LocalMessage(owner = "alice", peer = "boris", serverId = 3000, fromUser = "boris", text = "стёрто", timestamp = 1)
        runBlocking { ChatRepository.dao().insert(gone) }
        start(ChatListActivity::class.java)
        // Starting the list syncs carol's history and flags row 3000 deleted, leaving boris's 1,
        // 2, 8 and 9 live.
        waitUntil(message = "synced and repaired") {
            rows("carol").map { it.serverId } == listOf(3L, 4L, 5L) &&
                rows("boris").filter { !it.deleted }.map { it.serverId } == listOf(1L, 2L, 8L, 9L)
        }
        // The socket in use before the server reset, checked later to be closed.
        val old = MessagingClient.peek("socket") as java.net.Socket
        StubServer.reset()
        val server = serverState
        // After the reset, alice's token is registered again so her session is still accepted on
        // reconnect.
        server.tokens[session.getToken()!!] = server.user("alice")!!
        waitUntil(message = "dropped") { !MessagingClient.isConnected() }
        val dropped = System.currentTimeMillis()
        // Reads the online list while holding the server's lock, until alice shows up online
        // again.
        waitUntil(message = "resubscribed") { synchronized(StubServer.peek("lock")!!) { server.online(server.user("alice")!!) } }
        // More than a second passes between the drop and the resubscribe, and by then the old
        // socket is closed.
        assertTrue(System.currentTimeMillis() - dropped > 1000 && old.isClosed)
        Peer.login("boris").use { it.send(WsMessage(type = "send_message", toUser = "alice", text = "После обрыва")) }
        waitUntil(message = "push after reconnect") { rows("boris").any { it.text == "После обрыва" } }
        val token = session.getToken()
        // A timeout of 0 returns the timeout error response instead of throwing.
        assertEquals("Таймаут ожидания ответа", runBlocking { MessagingClient.send(WsMessage(type = "get_dialogs", token = token), 0) }.message)
        // Requests still get answers on the new connection.
        assertEquals(listOf("boris"), runBlocking { MessagingClient.send(WsMessage(type = "search_users", query = "bor", token = token)) }.users?.map { it.username })
        MessagingClient.disconnect()
        // After disconnect, send answers with a Not connected message.
        assertEquals("Not connected", runBlocking { MessagingClient.send(WsMessage(type = "get_dialogs")) }.message)
    }
}
