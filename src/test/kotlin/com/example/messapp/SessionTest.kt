/*
 * Logging in with LoginActivity, logging out from the chat list and from Settings, and the
 * foreground/background reports the server sees.
 */
package com.example.messapp

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.startup.InitializationProvider
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

/**
 * Runs the real login and logout screens and the process lifecycle under Robolectric against the
 * stub server, and checks each outcome where it lands: the values SessionManager stores,
 * MessagingClient's connection, and the server's records read through serverState or a Peer.
 * Screen changes are read from the intents an activity starts, and asynchronous effects are polled
 * with waitUntil.
 */
@RunWith(RobolectricTestRunner::class)
class SessionTest {
    @Before fun setUp() = resetAll()
    @After fun tearDown() = closeActivities()

    /**
     * Builds a fresh LoginActivity for each attempt and returns it without waiting, so each caller
     * decides whether to poll for a toast or for a started screen.
     */
    private fun tryLogin(user: String, password: String): Activity {
        val login = controller(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.editTextUsername).setText(user)
        login.findViewById<EditText>(R.id.editTextPassword).setText(password)
        login.findViewById<Button>(R.id.buttonLogin).performClick()
        return login
    }

    private fun nextStarted(activity: Activity): Intent {
        var next: Intent? = null
        // Each read of nextStartedActivity takes the intent off Robolectric's record, so the first
        // non-null one is captured inside the poll instead of being read a second time.
        waitUntil(message = "next screen") { shadowOf(activity).nextStartedActivity?.also { next = it } != null }
        return next!!
    }

    @Test
    fun loginStoresTheSessionAndOpensTheChatList() {
        // The trailing space and capital letter check that the username is stored as "alice",
        // trimmed and lower-cased.
        val login = tryLogin("Alice ", "alice123")
        assertEquals(ChatListActivity::class.java.name, nextStarted(login).component!!.className)
        val session = SessionManager(app)
        assertEquals("alice", session.getUsername())
        assertEquals("Алиса Смирнова", session.getDisplayName())
        assertEquals("verified", session.getEquippedBadge())
        assertEquals(listOf("verified", "tester"), session.getBadges())
        assertEquals(true, session.getToken()?.isNotBlank())
    }

    @Test
    fun wrongPasswordAndEmptyFieldShowAMessageAndStay() {
        val wrong = tryLogin("alice", "nope")
        waitUntil(message = "refusal") { ShadowToast.getTextOfLatestToast() == "Неверный логин или пароль" }
        // Checked without polling: the test expects the empty-password refusal to appear during
        // the click itself, before any server reply.
        val empty = tryLogin("alice", "")
        assertEquals("Введите логин и пароль", ShadowToast.getTextOfLatestToast())
        assertFalse(wrong.isFinishing || empty.isFinishing)
        assertNull(SessionManager(app).getToken())
    }

    private fun serverFcmToken(user: String) = serverState.user(user)!!.fcmToken

    /**
     * Shared by both logout paths: the login screen was started, the socket is closed, the local
     * token and the server's push token are cleared, and the screen the logout started from is
     * finishing.
     */
    private fun assertLoggedOut(from: Activity) {
        waitUntil(message = "login screen") {
            shadowOf(from).nextStartedActivity?.component?.className == LoginActivity::class.java.name
        }
        assertFalse(MessagingClient.isConnected())
        assertNull(SessionManager(app).getToken())
        assertNull(serverFcmToken("alice"))
        assertTrue(from.isFinishing)
    }

    @Test
    fun logoutFromTheMenuAndFromSettings() {
        signIn("alice").saveFcmToken("fcm-1")
        val list = controller(ChatListActivity::class.java).setup().get()
        // Waiting until the server holds "fcm-1" first means the later null check shows that
        // logout cleared it.
        waitUntil(message = "fcm token") { serverFcmToken("alice") == "fcm-1" }
        list.findViewById<View>(R.id.buttonMenu).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        val item = (0 until menu.menu.size()).map { menu.menu.getItem(it) }.first { it.title == "Выйти" }
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(item)
        assertLoggedOut(list)

        signIn("alice")
        connectApp()
        // The local push token outlives the first logout: the test expects the reconnect to send
        // "fcm-1" to the server again.
        assertEquals("fcm-1", serverFcmToken("alice"))
        val settings = controller(SettingsActivity::class.java).setup().get()
        settings.findViewById<View>(R.id.rowLogout).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertLoggedOut(settings)
    }

    /** Robolectric creates manifest providers only on demand; on a device InitializationProvider starts first. */
    @Test
    fun foregroundAndBackgroundReachTheServer() {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
        signIn("alice")
        val list = controller(ChatListActivity::class.java).setup()
        waitUntil(message = "connection") { MessagingClient.isConnected() }
        Peer.login("boris").use { boris ->
            fun online() = boris.send(WsMessage(type = "get_user_status", username = "alice")).online
            assertEquals(true, online())
            // ProcessLifecycleOwner reports the app going to the background only after a short
            // delay once the last activity stops, so the looper's clock is moved forward before
            // polling.
            list.pause().stop()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
            waitUntil(message = "background") { online() == false }
            list.start().resume()
            waitUntil(message = "foreground") { online() == true }
        }
    }
}
