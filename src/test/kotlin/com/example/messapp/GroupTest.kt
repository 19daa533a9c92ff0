/*
 * Creating a group from the classic design's FAB, the group chat in ChatActivity with a
 * Peer as the other member, and the group profile with its members, links and member removal.
 */
package com.example.messapp

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import java.io.ByteArrayInputStream
import javax.imageio.ImageIO
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class GroupTest {
    @Before fun setUp() {
        // Clears state left by earlier tests before the screen size is set.
        resetAll()
        RuntimeEnvironment.setQualifiers("+h1200dp") // tall enough that every row is laid out
    }

    @After fun tearDown() = closeActivities()

    /**
     * Unlike findViewById with a non-null text, this returns null when the row has no view with
     * that id.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id)?.text?.toString()

    /**
     * Opens group 1 as a group chat. No DISPLAY_NAME extra is passed here.
     */
    private fun openGroupChat(): ChatActivity = controller(
        ChatActivity::class.java,
        Intent(app, ChatActivity::class.java).putExtra("USERNAME", "Команда").putExtra("IS_GROUP", true).putExtra("GROUP_ID", 1L)
    ).setup().get()

    @Test
    fun classicFabCreatesAGroupAndTheListOpensItsChat() {
        // The classic design is what makes the new-chat FAB visible on the list.
        signIn("alice").setClassicDesign(true)
        val boris = Peer.login("boris")
        val list = controller(ChatListActivity::class.java).setup().get()
        val fab = list.findViewById<View>(R.id.fabNewChat)
        assertEquals(View.VISIBLE, fab.visibility)
        fab.performClick()
        // Drains the queue of activities started for result until the CreateGroupActivity one
        // appears. Any earlier intents are discarded, and first throws if the queue runs out.
        val request = generateSequence { shadowOf(list).nextStartedActivityForResult }
            .first { it.intent.component?.className == CreateGroupActivity::class.java.name }
        val create = controller(CreateGroupActivity::class.java, request.intent).setup().get()
        val users = create.findViewById<RecyclerView>(R.id.recyclerViewUsers)
        fun shown() = users.rows().map { it.text(R.id.textUsername) }
        // With an empty search the list shows the contacts, with each row's login prefixed by @.
        waitUntil(message = "contacts") { shown() == listOf("@boris", "@carol") }
        val search = create.findViewById<EditText>(R.id.editTextSearchUsers)
        // Searching "den" finds denis, who is selected. Clearing the search then returns to the
        // contacts, where the first row, boris, is selected too.
        search.setText("den")
        waitUntil(message = "search") { shown() == listOf("@denis") }
        users.rows()[0].performClick()
        search.setText("")
        waitUntil { shown().size == 2 }
        users.rows()[0].performClick()
        val chips = create.findViewById<LinearLayout>(R.id.selectedContainer)
        // Chips appear in selection order, so Денис comes before Борис.
        assertEquals(listOf("Денис Кузнецов", "Борис Петров"), chips.rows().map { it.text(R.id.textChipLabel) })
        // The selected count excludes the creator, while the footer counts the creator as well.
        // Two selected therefore gives "3 участника".
        assertEquals("2 выбрано" to "3 участника", create.text(R.id.textSelectedCount) to create.text(R.id.textFooterCount))
        // Removing Денис's chip deselects him. The contacts list then shows boris checked and the
        // other row unchecked.
        chips.getChildAt(0).findViewById<View>(R.id.buttonChipRemove).performClick()
        assertEquals(listOf("Борис Петров"), chips.rows().map { it.text(R.id.textChipLabel) })
        assertEquals("1 выбрано" to "2 участника", create.text(R.id.textSelectedCount) to create.text(R.id.textFooterCount))
        waitUntil { users.rows().map { it.findViewById<CheckBox>(R.id.checkBox).isChecked } == listOf(true, false) }
        val button = create.findViewById<View>(R.id.buttonCreate)
        // The create button stays disabled until a group name is entered alongside the selection.
        assertFalse(button.isEnabled)
        create.findViewById<EditText>(R.id.editTextGroupName).setText("Проект")
        create.findViewById<EditText>(R.id.editTextGroupDescription).setText("Запуск")
        assertTrue(button.isEnabled)

        // The avatar card asks for content with GET_CONTENT and is handed a 1200x800 JPEG. The
        // private groupAvatarBase64 field, read by reflection, is non-null once the image has been
        // processed.
        create.findViewById<View>(R.id.avatarCard).performClick()
        val pick = shadowOf(create).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        shadowOf(create).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(jpegFile(1200, 800))))
        waitUntil(message = "avatar") {
            CreateGroupActivity::class.java.getDeclaredField("groupAvatarBase64").apply { isAccessible = true }.get(create) != null
        }
        // Creating the group finishes the screen with RESULT_OK and the new group id 2. Boris, as
        // a member, is told through dialog_updated.
        button.performClick()
        waitUntil(message = "group created") { create.isFinishing }
        boris.awaitPush("dialog_updated")
        val result = shadowOf(create).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(create).resultCode)
        assertEquals(2L, result.getLongExtra("GROUP_ID", -1))
        // The server's record of group 2 confirms the members, name and description that were
        // sent.
        val info = Peer.request(WsMessage(type = "get_group_info", token = SessionManager(app).getToken(), groupId = 2))
        assertEquals(listOf("alice", "boris"), info.groupMembers)
        assertEquals("Проект" to "Запуск", info.groupName to info.groupDescription)
        // The uploaded avatar comes back at 400x266. Scaling 1200x800 to a width of 400 keeps the
        // ratio: 800*400/1200 is about 266.7, which is stored as 266.
        val avatar = ImageIO.read(ByteArrayInputStream(fetch(result.getStringExtra("GROUP_AVATAR_URL")!!)))
        assertEquals(400 to 266, avatar.width to avatar.height)

        // Handing the create result back to the list makes it open the new group's chat, with the
        // group name as USERNAME.
        shadowOf(list).receiveResult(request.intent, Activity.RESULT_OK, result)
        val chat = generateSequence { shadowOf(list).nextStartedActivity }
            .first { it.component?.className == ChatActivity::class.java.name }
        assertTrue(chat.getBooleanExtra("IS_GROUP", false))
        assertEquals(2L to "Проект", chat.getLongExtra("GROUP_ID", -1) to chat.getStringExtra("USERNAME"))
    }

    @Test
    fun groupChatLoadsSendsReactsDeletesAndFollowsLiveEvents() {
        signIn("alice")
        connectApp()
        val boris = Peer.login("boris")
        val chat = openGroupChat()
        val rv = chat.findViewById<RecyclerView>(R.id.recyclerViewMessages)
        val adapter = rv.adapter as MessageAdapter
        // Lists the message ids in adapter order. Positions that have no message id are skipped.
        fun ids() = (0 until adapter.itemCount).mapNotNull { adapter.messageIdAt(it) }
        // Returns the laid-out row that shows the message with this id, or null when that message
        // has no attached row. The p >= 0 check leaves out views that have no adapter position.
        fun row(id: Long): View? = rv.rows().firstOrNull { rv.getChildAdapterPosition(it).let { p -> p >= 0 && adapter.messageIdAt(p) == id } }
        // History holds messages 6 and 7, and the status line shows the group's three members.
        waitUntil(message = "history") { ids() == listOf(6L, 7L) && chat.text(R.id.textStatus) == "участников: 3" }
        waitUntil { rv.rows().any { it.text(R.id.textSenderName) == "Борис Петров" } }
        assertEquals(View.GONE, row(6)!!.findViewById<View>(R.id.senderRow).visibility)

        chat.findViewById<EditText>(R.id.editTextMessage).setText("Созвон в 15:00")
        chat.findViewById<View>(R.id.buttonSend).performClick()
        // The sent text reaches boris as a message in group 1. Alice's list appends it under the
        // id the server assigned.
        val sent = boris.awaitPush("new_message").chatMessage!!
        assertEquals(1L to "Созвон в 15:00", sent.groupId to sent.text)
        waitUntil(message = "sent") { ids() == listOf(6L, 7L, sent.id) }

        // Boris's send returns the stored message, and alice must receive the same message live.
        val live = boris.send(WsMessage(type = "send_message", groupId = 1, text = "Буду")).chatMessage!!
        waitUntil(message = "live message") { ids() == listOf(6L, 7L, sent.id, live.id) }

        waitUntil { row(6) != null }
        // A long-press opens a popup. The first view in its first nested row is tapped as a
        // reaction, and the server must record alice as its only user on message 6.
        row(6)!!.performLongClick()
        val menu = shadowOf(app as Application).latestPopupWindow.contentView as LinearLayout
        (((menu.getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(0)).performClick()
        assertEquals(listOf("alice"), boris.awaitPush("message_reaction") { it.id == 6L }.reactions!!.single().users)
        // Alice's own reaction shows as one chip on row 6. Boris's 🔥 on message 7 must appear live
        // as "🔥 1".
        waitUntil(message = "own reaction") { row(6)?.findViewById<ViewGroup>(R.id.reactionGroup)?.childCount == 1 }
        boris.send(WsMessage(type = "set_reaction", id = 7, emoji = "🔥"))
        waitUntil(message = "live reaction") {
            (row(7)?.findViewById<ViewGroup>(R.id.reactionGroup)?.getChildAt(0) as? TextView)?.text == "🔥 1"
        }

        waitUntil { row(sent.id!!) != null }
        // The popup's last action opens a list dialog. Choosing item 1 there leads to a deletion
        // that boris is told about.
        row(sent.id!!)!!.performLongClick()
        val actions = shadowOf(app as Application).latestPopupWindow.contentView as LinearLayout
        (actions.getChildAt(actions.childCount - 1)).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.listView.performItemClick(null, 1, 1)
        assertEquals(sent.id, boris.awaitPush("message_deleted").id)
        // A delete-for-all by boris removes his message live, which leaves only the history.
        boris.send(WsMessage(type = "delete_message", id = live.id, deleteForAll = true))
        waitUntil(message = "deletes") { ids() == listOf(6L, 7L) }
    }

    @Test
    fun groupProfileShowsInfoMembersNewestLinksAndTheCreatorRemovesAMember() {
        signIn("alice")
        connectApp()
        // Carol posts a link before alice opens the chat, so it is the group's newest link.
        Peer.login("carol").send(WsMessage(type = "send_message", groupId = 1, text = "Макет: https://design.example/v2"))
        val boris = Peer.login("boris")
        val chat = openGroupChat()
        // Tapping the chat's top bar starts the group profile.
        chat.findViewById<View>(R.id.topBar).performClick()
        val p = controller(GroupProfileActivity::class.java, shadowOf(chat).nextStartedActivity).setup().get()
        val members = p.findViewById<RecyclerView>(R.id.recyclerViewUsers)
        // Loading is done once three member rows are bound and the links tab counts 2: carol's new
        // link and one from boris.
        waitUntil(message = "group info") { members.childCount == 3 && p.text(R.id.tabLinksCount) == "2" }
        assertEquals(listOf("Команда", "Рабочий чат команды", "Участников: 3"),
            listOf(R.id.textDisplayName, R.id.textBio, R.id.textGroupMeta).map { p.text(it) })
        assertEquals(listOf("Алиса Смирнова", "Борис Петров", "Карина Орлова"), members.rows().map { it.text(R.id.textUsername) })
        // Alice, the creator, sees a remove button on every member row.
        assertTrue(members.rows().all { it.findViewById<View>(R.id.buttonRemove).visibility == View.VISIBLE })

        p.findViewById<View>(R.id.tabLinks).performClick()
        val links = p.findViewById<LinearLayout>(R.id.linksPageList)
        // Switching to the links tab shows the link list and hides the member list.
        assertEquals(View.VISIBLE to View.GONE, links.visibility to members.visibility)
        // Each link row reads the URL, a newline and the sender, followed by " · " and more text
        // that is cut off here. The newest link comes first.
        assertEquals(listOf("https://design.example/v2\ncarol", "https://board.example/team\nboris"),
            links.rows().map { (it as TextView).text.toString().substringBefore(" · ") })
        links.getChildAt(0).performClick()
        // Tapping a link starts an activity whose data is that URL.
        assertEquals(Uri.parse("https://design.example/v2"), shadowOf(p).nextStartedActivity.data)

        p.findViewById<View>(R.id.tabMembers).performClick()
        // Removing row 1, boris, reloads the profile down to two members. Boris is notified and
        // afterwards has no access to the group.
        members.rows()[1].findViewById<View>(R.id.buttonRemove).performClick()
        waitUntil(message = "reload") { p.text(R.id.textGroupMeta) == "Участников: 2" && members.childCount == 2 }
        boris.awaitPush("dialog_updated")
        assertEquals("Нет доступа к группе", boris.send(WsMessage(type = "get_group_info", groupId = 1)).message)
    }

    @Test
    fun memberLabelPluralsAndCreateButtonConditions() {
        signIn("alice")
        val create = controller(CreateGroupActivity::class.java).setup().get()
        // The private selected map is filled by reflection, so the plural labels can be tested
        // with any count without real contacts.
        @Suppress("UNCHECKED_CAST")
        val selected = CreateGroupActivity::class.java.getDeclaredField("selected").apply { isAccessible = true }
            .get(create) as MutableMap<String, String>
        val name = create.findViewById<EditText>(R.id.editTextGroupName)
        val button = create.findViewById<View>(R.id.buttonCreate)
        // With only the creator and no name, the label is "1 участник" and create is disabled.
        assertEquals("1 участник" to false, create.text(R.id.textFooterCount) to button.isEnabled)
        // Russian plural endings: 2 gives участника; 5, 11 and 112 give участников, since 11 and
        // 12 are not treated like 1 and 2; 21 gives участник.
        val labels = mapOf(2 to "2 участника", 5 to "5 участников", 11 to "11 участников", 21 to "21 участник", 112 to "112 участников")
        for ((n, label) in labels) {
            selected.clear()
            repeat(n - 1) { selected["u$it"] = "U$it" }
            // The map is changed without the activity knowing. Setting the name is what makes the
            // labels and the button be evaluated again here.
            name.setText("Группа $n")
            assertEquals(label, create.text(R.id.textFooterCount))
            assertEquals("${n - 1} выбрано", create.text(R.id.textSelectedCount))
            assertTrue(button.isEnabled)
        }
        // A name that is only spaces counts as no name. An empty selection also disables create,
        // even when a name is set.
        name.setText("   ")
        assertFalse(button.isEnabled)
        selected.clear()
        name.setText("Группа")
        assertFalse(button.isEnabled)
    }

    @Test
    fun aMemberWhoIsNotTheCreatorCannotRemove() {
        signIn("boris")
        connectApp()
        val p = controller(GroupProfileActivity::class.java, Intent(app, GroupProfileActivity::class.java).putExtra("GROUP_ID", 1L))
            .setup().get()
        val members = p.findViewById<RecyclerView>(R.id.recyclerViewUsers)
        waitUntil(message = "members") { members.childCount == 3 }
        // Boris is not the creator, so no row shows a remove button.
        assertTrue(members.rows().all { it.findViewById<View>(R.id.buttonRemove).visibility == View.GONE })
        // sendRemoveMember is called directly, bypassing the hidden button. The server refuses,
        // the refusal is shown as a toast, and the member count stays at 3 on both the server and
        // the screen.
        p.lifecycleScope.launch { p.sendRemoveMember("carol") }
        waitUntil(message = "refusal") { ShadowToast.getTextOfLatestToast() == "Только создатель может удалять участников" }
        assertEquals(3, Peer.request(WsMessage(type = "get_group_info", token = SessionManager(app).getToken(), groupId = 1)).groupMembers!!.size)
        assertEquals(3, members.childCount)
    }
}
