/*
 * The dialog list (previews, rows, reloads, pinned order, folders, empty state), opening a
 * chat from it, user search, and the theme and classic design switches.
 */
package com.example.messapp

import android.app.Activity
import android.os.Looper
import android.util.TypedValue
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.materialswitch.MaterialSwitch
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
class ChatListTest {
    @Before fun setUp() = resetAll()
    @After fun tearDown() = closeActivities()

    /**
     * Display names of alice's three seeded dialogs in list order. The tests compare names() with
     * it and slice it for the folder tabs.
     */
    private val seeded = listOf("Карина Орлова", "Борис Петров", "Команда")

    /**
     * setup() takes the activity through create, start and resume, so its first load is already
     * under way when it returns.
     */
    private fun openList(): Activity = controller(ChatListActivity::class.java).setup().get()

    /** Like waitUntil, but lets the main clock run so the list's debounced reloads fire. */
    private fun settle(message: String, condition: () -> Boolean) = waitUntil(message = message) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); condition()
    }

    /**
     * Only child views attached to the RecyclerView are returned, so rows outside the laid-out
     * area are missing. Where the full count matters, the adapter's itemCount is read instead.
     */
    private fun Activity.rows(id: Int = R.id.recyclerViewDialogs): List<View> =
        findViewById<RecyclerView>(id).let { rv -> (0 until rv.childCount).map { rv.getChildAt(it) } }

    private fun Activity.names() = rows().map { it.text(R.id.textDisplayName) }


    /**
     * The popup is never drawn under Robolectric. The item is picked by its visible title and
     * passed to the listener the activity registered. first throws if no item has that title.
     */
    private fun Activity.menuItem(title: String) {
        findViewById<View>(R.id.buttonMenu).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        val item = (0 until popup.menu.size()).map { popup.menu.getItem(it) }.first { it.title == title }
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(item)
    }

    @Test
    fun dialogListShowsLocalPreviewsAndReloads() {
        signIn("alice")
        val list = openList()
        settle("dialogs") {
            // The list counts as ready only when all three hold: the order, Boris's last line, and
            // four stored rows for boris. The stored count shows that history sync finished, not
            // only that the list drew.
            list.names() == seeded && list.rows()[1].text(R.id.textLastMessage) == "Захвати ноутбук" &&
                runBlocking { ChatRepository.observe("boris").first().size } == 4
        }
        val boris = list.rows()[1]
        assertEquals("2", boris.text(R.id.textUnreadCount))
        // Boris's last message is an older one, so its time label is a date holding the month
        // abbreviation.
        assertTrue(boris.text(R.id.textTime).contains("янв"))
        // No peer is connected yet, so the online dot stays hidden. It turns visible once Boris
        // logs in below.
        assertEquals(View.GONE, boris.findViewById<View>(R.id.onlineDot).visibility)
        // The first row has no unread messages, so its badge is hidden rather than showing 0.
        assertEquals(View.GONE, list.rows()[0].findViewById<View>(R.id.textUnreadCount).visibility)

        repeat(10) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) } // loads in flight end
        // A message saved locally for boris is expected to replace his preview without any server
        // round trip.
        val draft = ChatMessage(id = 999, fromUser = "alice", toUser = "boris", text = "Черновик", timestamp = 1735726100000L)
        runBlocking { ChatRepository.saveSentMessage("boris", draft) }
        settle("local preview") { list.rows()[1].text(R.id.textLastMessage) == "Черновик" }

        // While Boris is logged in he counts as online, and his message raises the unread count
        // from 2 to 3.
        Peer.login("boris").use { boris ->
            boris.send(WsMessage(type = "send_message", toUser = "alice", text = "Ты где?"))
            settle("new_message reload") { list.rows()[1].text(R.id.textLastMessage) == "Ты где?" }
            assertEquals("3", list.rows()[1].text(R.id.textUnreadCount))
            assertEquals(View.VISIBLE, list.rows()[1].findViewById<View>(R.id.onlineDot).visibility)
            boris.send(WsMessage(type = "create_group", groupName = "Походы", groupMembers = listOf("alice")))
            // The new group is expected second: above Boris, but still below the first row.
            settle("dialog_updated reload") { list.names() == listOf("Карина Орлова", "Походы", "Борис Петров", "Команда") }
        }

        // A second alice session starts a dialog with denis, and the list is then refreshed by
        // hand to pick it up.
        Peer.login("alice").use { it.send(WsMessage(type = "send_message", toUser = "denis", text = "Денис, привет")) }
        val swipe = list.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe)
            as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        settle("refresh") { list.names().getOrNull(1) == "Денис Кузнецов" }
        assertEquals("Денис, привет", list.rows()[1].text(R.id.textLastMessage))
        // 3 seeded dialogs + Походы + Денис Кузнецов = 5 adapter items.
        assertEquals(5, list.findViewById<RecyclerView>(R.id.recyclerViewDialogs).adapter!!.itemCount)
    }

    @Test
    fun pinnedFirstFoldersFilterAndEmptyState() {
        signIn("alice")
        val list = openList()
        settle("dialogs") { list.names() == seeded }
        val tabs = list.findViewById<LinearLayout>(R.id.folderTabs)
        val recycler = list.findViewById<View>(R.id.recyclerViewDialogs)
        val empty = list.findViewById<View>(R.id.textEmpty)
        // Expected names per tab: personal keeps the first two, groups only Команда, and unread
        // only Борис Петров, the one dialog with unread messages.
        for ((tab, names) in listOf("personal" to seeded.take(2), "groups" to seeded.drop(2), "unread" to seeded.slice(1..1))) {
            tabs.findViewWithTag<View>(tab).performClick()
            settle(tab) { list.names() == names }
        }
        // Messages 8 and 9 are Boris's two unread ones, so once they are read the unread folder
        // has nothing left.
        Peer.login("alice").use { it.send(WsMessage(type = "mark_read", messageIds = listOf(8L, 9L))) }
        // The unread tab is clicked again so its filter runs on the new read state.
        tabs.findViewWithTag<View>("unread").performClick()
        // An empty folder hides the list and shows the textEmpty view instead.
        settle("empty state") { empty.visibility == View.VISIBLE && recycler.visibility == View.GONE }
        tabs.findViewWithTag<View>("all").performClick()
        settle("all") { recycler.visibility == View.VISIBLE && list.names() == seeded }
        assertEquals(View.GONE, empty.visibility)
    }

    @Test
    fun tappingADialogOpensTheChatWithItsExtras() {
        signIn("alice")
        val list = openList()
        settle("dialogs") { list.names() == seeded }
        // Row 1 is Борис Петров in the seeded order.
        list.rows()[1].performClick()
        val intent = shadowOf(list).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, intent.component!!.className)
        assertEquals("boris", intent.getStringExtra("USERNAME"))
        assertEquals("Борис Петров", intent.getStringExtra("DISPLAY_NAME"))
        // The defaults passed to each getter differ from the expected values (0L against -1L, true
        // against false). A missing extra therefore fails the assertion instead of matching by
        // chance.
        assertEquals(-1L, intent.getLongExtra("GROUP_ID", 0L))
        assertFalse(intent.getBooleanExtra("IS_GROUP", true))
        assertEquals("#FF6B6B", intent.getStringExtra("PROFILE_COLOR"))
        assertEquals("Инженер, чиню всё подряд", intent.getStringExtra("BIO"))
        assertEquals(listOf("admin"), intent.getStringArrayListExtra("BADGES"))
        assertTrue(intent.getBooleanExtra("SHOW_BADGES", false))
        assertEquals(1706745600000L, intent.getLongExtra("CREATED_AT", 0L))
        // Boris stays logged in while a chat is built from the same intent, so its status line can
        // reach в сети.
        Peer.login("boris").use {
            val chat = controller(ChatActivity::class.java, intent).setup().get()
            assertEquals("Борис Петров", chat.findViewById<TextView>(R.id.textDisplayName).text.toString())
            settle("status line") { chat.findViewById<TextView>(R.id.textStatus).text.toString() == "в сети" }
        }
    }

    @Test
    fun searchShowsUsersAndOpensAChat() {
        signIn("alice")
        connectApp()
        val search = controller(SearchActivity::class.java).setup().get()
        val field = search.findViewById<EditText>(R.id.editTextSearch)
        val empty = search.findViewById<TextView>(R.id.textEmpty)
        // A query that matches nobody shows textEmpty with the not-found text.
        field.setText("zzz")
        settle("nothing found") { empty.visibility == View.VISIBLE && empty.text.toString() == "Ничего не найдено" }
        // The lower-case fragment still yields exactly one row, Борис Петров.
        field.setText("бор")
        settle("results") { search.rows(R.id.recyclerViewResults).size == 1 }
        assertEquals(View.GONE, empty.visibility)
        val row = search.rows(R.id.recyclerViewResults)[0]
        assertEquals("Борис Петров", row.text(R.id.textDisplayName))
        assertEquals("@boris", row.text(R.id.textUsername))
        // A result click starts ChatActivity with the same USERNAME and DISPLAY_NAME extras that
        // the dialog list passes.
        row.performClick()
        val intent = shadowOf(search).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, intent.component!!.className)
        assertEquals("boris", intent.getStringExtra("USERNAME"))
        assertEquals("Борис Петров", intent.getStringExtra("DISPLAY_NAME"))
    }

    @Test
    fun themeFromTheMenuAndSettingsAndTheClassicDesign() {
        val session = signIn("alice")
        val list = openList()
        // In the default design the new-chat button is hidden; the classic list below shows it.
        assertEquals(View.GONE, list.findViewById<View>(R.id.fabNewChat).visibility)
        // One menu click both saves the dark flag in the session and sets the app-wide night mode.
        list.menuItem("Тёмная тема")
        assertTrue(session.isDarkTheme())
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())

        val settings = controller(SettingsActivity::class.java).setup().get()
        val theme = settings.findViewById<MaterialSwitch>(R.id.swTheme)
        // The switch starts checked from the saved flag. Clicking it turns off both the flag and
        // night mode.
        assertTrue(theme.isChecked)
        theme.performClick()
        assertFalse(session.isDarkTheme())
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
        settings.findViewById<MaterialSwitch>(R.id.swDesign).performClick()
        assertTrue(session.isClassicDesign())

        // A new list activity is created after the design switch; the first one is left as it was.
        val classic = openList()
        assertEquals(View.VISIBLE, classic.findViewById<View>(R.id.fabNewChat).visibility)
        // colorPrimary is resolved from the new activity's theme. Under the classic design it
        // equals the classic_blue colour resource.
        val primary = TypedValue().also { classic.theme.resolveAttribute(com.google.android.material.R.attr.colorPrimary, it, true) }
        assertEquals(app.getColor(R.color.classic_blue), primary.data)
    }
}
