/*
 * The rules the private-chat jobs rest on: the sync cursor and dedup, the markRead id filter, the
 * reconcile window, the Flexible serializers, the call-log labels and the preview priority.
 */
package com.example.messapp

import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatRulesTest {
    /**
     * Every test in this class runs as alice on freshly reset state.
     */
    @Before fun setUp() {
        resetAll()
        signIn("alice")
    }

    /**
     * Declared as a getter, so the dao is fetched anew on each use rather than held from
     * construction.
     */
    private val dao get() = ChatRepository.dao()

    /**
     * Rows are incoming from the peer, and the timestamp equals the server id, so ordering by time
     * and by id agree.
     */
    private fun row(peer: String, id: Long, text: String = "текст") =
        LocalMessage(owner = "alice", peer = peer, serverId = id, fromUser = peer, text = text, timestamp = id)

    /**
     * Server ids of local rows not flagged deleted, in the order dao.all returns them.
     */
    private fun live(peer: String) = runBlocking { dao.all("alice", peer) }.filter { !it.deleted }.map { it.serverId }

    @Test
    fun syncFetchesAfterTheCursorAndStoresEachIdOnce(): Unit = runBlocking {
        connectApp()
        ChatRepository.sync("boris")
        // Boris's history holds ids 1, 2, 8 and 9. The cursor key joins owner and peer and stores
        // the highest id fetched, 9.
        assertEquals(listOf(1L, 2L, 8L, 9L), live("boris"))
        assertEquals(9L, app.getSharedPreferences("chat_sync", 0).getLong("cursor_alice_boris", 0))
        // The two new messages take ids 10 and 11. Of the two syncs that follow, the second finds
        // nothing past cursor 11 and must add no duplicates.
        Peer.login("boris").use { b -> repeat(2) { b.send(WsMessage(type = "send_message", toUser = "alice", text = "ещё $it")) } }
        ChatRepository.sync("boris")
        ChatRepository.sync("boris")
        assertEquals(listOf(1L, 2L, 8L, 9L, 10L, 11L), live("boris"))
        assertEquals(11L, app.getSharedPreferences("chat_sync", 0).getLong("cursor_alice_boris", 0))
        // Saving a message whose id is already stored returns false.
        assertFalse(ChatRepository.saveSentMessage("boris", ChatMessage(id = 11, fromUser = "boris", text = "ещё 1")))
        // Inserting a row with an existing server id reports -1 instead of adding a second row.
        assertEquals(-1L, dao.insert(row("boris", 9)))
    }

    @Test
    fun markReadSendsEachPositiveIdOnce(): Unit = runBlocking {
        connectApp()
        ChatRepository.sync("boris")
        Peer.login("boris").use { boris ->
            ChatRepository.markRead("boris", listOf(9, 9, 0, -1, 8))
            assertEquals(listOf(9L, 8L), boris.awaitPush("messages_read").messageIds)
        }
        // After the call, the local rows with ids 8 and above are flagged readByPeer.
        assertTrue(dao.all("alice", "boris").filter { it.serverId >= 8 }.all { it.readByPeer })
    }

    @Test
    fun repairSkipsAnIncompleteHistoryAndRunsOnce(): Unit = runBlocking {
        // Carol logs in for a token, then writes 1000 messages on a raw TLS socket.
        val token = Peer.request(WsMessage(type = "login", username = "carol", password = "carol123")).token
        (SSLSocketFactory.getDefault().createSocket("chat.example", 8443) as SSLSocket).use { s ->
            val out = DataOutputStream(BufferedOutputStream(s.outputStream))
            repeat(1000) {
                val frame = Json.encodeToString(WsMessage.serializer(), WsMessage("send_message", token = token, toUser = "alice", text = "$it"))
                // Each frame is a 4-byte big-endian length from writeInt, followed by the JSON's
                // UTF-8 bytes.
                out.writeInt(frame.toByteArray().size)
                out.write(frame.toByteArray())
            }
            out.flush()
            // Each reply is skipped by its length prefix. Reading all 1000 replies before closing
            // means every send was answered before the app connects.
            DataInputStream(s.inputStream).apply { repeat(1000) { skipNBytes(readInt().toLong()) } }
        }
        connectApp()
        // Neither peer's server history has id 5000.
        for (peer in listOf("boris", "carol")) dao.insert(row(peer, 5000))
        // Boris's short history lacks 5000, so his row is marked deleted. Carol's history, over
        // 1000 messages, is treated as incomplete, and her row stays live.
        ChatRepository.repairDeletedMessagesOnce()
        assertEquals(emptyList<Long>(), live("boris"))
        assertEquals(listOf(5000L), live("carol"))
        dao.insert(row("boris", 5001))
        // A second call leaves the newly inserted 5001 alone, showing the repair runs only once.
        ChatRepository.repairDeletedMessagesOnce()
        assertEquals(listOf(5001L), live("boris"))
    }

    @Test
    fun flexibleFieldsReadNumbersAndStrings() {
        val json = Json { ignoreUnknownKeys = true; coerceInputValues = true }
        fun read(s: String) = json.decodeFromString(ChatMessage.serializer(), s).let { it.fileSize to it.albumId }
        assertEquals(42L to "7", read("""{"fileSize":42,"albumId":7}"""))
        // A numeric string with a leading space still reads as 42, and a non-numeric albumId
        // string is kept as it is.
        assertEquals(42L to "a7", read("""{"fileSize":" 42","albumId":"a7"}"""))
        // A string that is not a number gives null instead of failing the whole decode.
        assertEquals(null to null, read("""{"fileSize":"много","albumId":null}"""))
        assertEquals(5L, json.decodeFromString(WsMessage.serializer(), """{"type":"send_file","fileSize":"5"}""").fileSize)
        // Encoding writes fileSize as a JSON number and albumId as a JSON string.
        val out = json.encodeToString(ChatMessage.serializer(), ChatMessage(fileSize = 5, albumId = "x"))
        assertTrue(out, "\"fileSize\":5" in out && "\"albumId\":\"x\"" in out)
    }

    @Test
    fun callLogLabelsFollowStatusAndSide() {
        // When the first and last arguments match, the label is outgoing and carries the duration:
        // 125 s gives 2:05. When they differ, the label is incoming.
        assertEquals(CallLogInfo("Исходящий звонок · 2:05", false), callLogInfo("alice", "answered", 125, "alice"))
        assertEquals(CallLogInfo("Входящий звонок", false), callLogInfo("alice", "answered", null, "carol"))
        // A missed call reads Без ответа on alice's own side. On carol's side it reads Пропущенный
        // with the flag set. Declined, and busy as seen by carol, also set the flag. A null status
        // gives the cancelled label.
        assertEquals(CallLogInfo("Без ответа", false), callLogInfo("alice", "missed", null, "alice"))
        assertEquals(CallLogInfo("Пропущенный звонок", true), callLogInfo("alice", "missed", null, "carol"))
        assertEquals(CallLogInfo("Отклонённый звонок", true), callLogInfo("carol", "declined", null, "carol"))
        assertEquals(CallLogInfo("Отменённый звонок", false), callLogInfo("alice", null, null, "alice"))
        assertEquals(CallLogInfo("Пропущенный звонок", true), callLogInfo("alice", "busy", null, "carol"))
        // Negative seconds clamp to 0:00, and minutes are not rolled into hours, so 3725 s is
        // 62:05.
        assertEquals(listOf("0:00", "0:09", "10:00", "62:05"), listOf(-3, 9, 600, 3725).map(::formatCallDuration))
    }

    @Test
    fun previewPrefersCallThenFileThenAlbumThenPhotoThenText(): Unit = runBlocking {
        ChatRepository.init(app)
        // Row 3 has three album URLs and becomes an album, while row 4's single URL counts as a
        // photo. Row 5's named file beats its album, and row 6's unnamed file gets the generic
        // label. Row 7 is a call, and its fileUrl is ignored.
        val steps = listOf(
            row("boris", 1) to "текст",
            row("boris", 2).copy(imageUrl = "/p.jpg") to "📷 Фото",
            row("boris", 3).copy(imageUrl = "/p.jpg", imageUrlsJson = """["a","b","c"]""") to "📷 Альбом · 3",
            row("boris", 4).copy(imageUrlsJson = """["a"]""") to "📷 Фото",
            row("boris", 5).copy(fileUrl = "/f", fileName = "doc.pdf", imageUrlsJson = """["a","b"]""") to "📎 doc.pdf",
            row("boris", 6).copy(fileUrl = "/f") to "📎 Файл",
            row("boris", 7).copy(kind = "call", callStatus = "missed", fileUrl = "/f") to "📞 Пропущенный звонок",
        )
        // Each step inserts a newer row, so previewFor reads it as the latest. The expected labels
        // rank call over file, file over album, album over photo, and photo over text.
        for ((msg, preview) in steps) {
            dao.insert(msg)
            assertEquals(preview, ChatRepository.previewFor("boris"))
        }
        val server = listOf(DialogInfo("boris", "Борис", "с сервера", 0), DialogInfo("Команда", "Команда", "группа", 0, 1, true))
        // Boris's server preview is replaced by the local one. The group entry keeps its server
        // text.
        assertEquals(listOf("📞 Пропущенный звонок", "группа"), ChatRepository.withLocalPreviews(server).map { it.lastMessage })
        dao.markDeleted("alice", "boris", 7)
        // Once row 7 is marked deleted, previewFor returns null rather than row 6's preview.
        assertNull(ChatRepository.previewFor("boris"))
    }
}
