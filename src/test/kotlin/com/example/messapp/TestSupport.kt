/*
 * Test plumbing shared by the job tests: the in-process server stand-in, a clean app state before
 * each test (the app's singletons outlive a test), polling that runs the paused main looper, a
 * signed-in session, and Peer, a second user's own connection that plays the other side.
 */
package com.example.messapp

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import com.example.stubserver.State
import com.example.stubserver.StubServer
import java.awt.image.BufferedImage
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.net.URL
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

val app: Context get() = RuntimeEnvironment.getApplication()

/**
 * Starts the server once, reseeds it, and drops what earlier tests left: their activities, their
 * MessApp objects (which still collect the app's pushes and watch the one process lifecycle) and
 * what the app's singletons kept.
 */
fun resetAll() {
    closeActivities()
    val registry = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
    @Suppress("UNCHECKED_CAST")
    val observers = (registry.peek("observerMap") as Iterable<Map.Entry<LifecycleObserver, *>>).map { it.key }
    for (o in observers) {
        val owner = o.javaClass.declaredFields.firstOrNull { it.type == MessApp::class.java }?.let { o.peek(it.name) }
        if (owner == null || owner === app) continue
        (owner.peek("appScope") as CoroutineScope).cancel()
        registry.removeObserver(o)
    }
    StubServer.start()
    StubServer.reset()
    MessagingClient.disconnect()
    for (name in listOf("db", "appContext")) {
        ChatRepository::class.java.getDeclaredField(name).apply { isAccessible = true }.set(ChatRepository, null)
    }
    app.deleteDatabase("messapp_local.db")
    CallManager.finishCall(null)
    GroupCallManager.finishCall(null)
}

/** Logs [user] in through the server and stores the session as LoginActivity does. */
fun signIn(user: String): SessionManager {
    val resp = Peer.request(WsMessage(type = "login", username = user, password = PASSWORDS.getValue(user)))
    return SessionManager(app).apply {
        saveToken(resp.token!!)
        saveUsername(resp.username!!)
        resp.displayName?.let { saveDisplayName(it) }
    }
}

/** Connects MessagingClient with the stored session, as ChatListActivity does on start. */
fun connectApp() {
    ChatRepository.init(app)
    check(runBlocking { ChatRepository.ensureReady(app) }) { "app could not connect" }
}

/** Runs the main looper until [condition] holds, failing after [timeoutMs]. */
fun waitUntil(timeoutMs: Long = 10_000, message: String = "condition", condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(20)
    }
    fail("timed out waiting for $message")
}

private val opened = mutableListOf<ActivityController<*>>()

/** Robolectric's controller for [cls], remembered so that [closeActivities] can destroy it. */
fun <T : Activity> controller(cls: Class<T>, intent: Intent = Intent(app, cls)): ActivityController<T> =
    Robolectric.buildActivity(cls, intent).also { opened += it }

/** Destroys what [controller] built, so no activity's coroutines outlive its test. */
fun closeActivities() {
    opened.asReversed().forEach { it.close() }
    opened.clear()
    // Lets the cancelled collectors end, or they keep their slots in the app's shared flows.
    shadowOf(Looper.getMainLooper()).idle()
}

/** A plain w×h JPEG in a temp file, for the image pickers. */
fun jpegFile(w: Int, h: Int): File = File.createTempFile("pick", ".jpg").apply {
    deleteOnExit()
    ImageIO.write(BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", this)
}

/** GETs [path] from the server's HTTPS file host. */
fun fetch(path: String, host: String = "chat.example"): ByteArray = URL("https://$host$path").readBytes()

/** Moves the process lifecycle MessApp watches to the foreground or background. */
fun appForeground(on: Boolean) = (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry)
    .handleLifecycleEvent(if (on) Lifecycle.Event.ON_START else Lifecycle.Event.ON_STOP)

/** The server stand-in's state, for what only the server can show (e.g. a stored push token). */
val serverState: State get() = StubServer.peek("state") as State

/** Reads a private field of an app object (a `by lazy` one through its delegate). */
fun Any.peek(name: String): Any? {
    var c: Class<*>? = javaClass
    while (c != null) {
        c.declaredFields.firstOrNull { it.name == name || it.name == "$name\$delegate" }?.let { f ->
            return f.apply { isAccessible = true }.get(this).let { if (it is Lazy<*>) it.value else it }
        }
        c = c.superclass
    }
    error("no field $name")
}

val PASSWORDS = mapOf("alice" to "alice123", "boris" to "boris123", "carol" to "carol123", "denis" to "denis123")

/** Another user's connection: requests get their replies, pushes queue up for [awaitPush]. */
class Peer private constructor(private val socket: SSLSocket) : AutoCloseable {
    private val out = DataOutputStream(socket.outputStream)
    private val replies = LinkedBlockingQueue<WsMessage>()
    private val pushes = LinkedBlockingQueue<WsMessage>()
    lateinit var token: String
        private set

    init {
        val input = DataInputStream(socket.inputStream)
        thread(isDaemon = true) {
            runCatching {
                while (true) {
                    val bytes = ByteArray(input.readInt()).also { input.readFully(it) }
                    val msg = json.decodeFromString(WsMessage.serializer(), String(bytes, Charsets.UTF_8))
                    (if (msg.type == "response") replies else pushes).put(msg)
                }
            }
        }
    }

    /** Sends [msg] with this user's token unless it carries one, and returns the reply. */
    fun send(msg: WsMessage): WsMessage {
        val withToken = if (msg.token == null && this::token.isInitialized) msg.copy(token = token) else msg
        val bytes = json.encodeToString(WsMessage.serializer(), withToken).toByteArray(Charsets.UTF_8)
        synchronized(out) { out.writeInt(bytes.size); out.write(bytes); out.flush() }
        return replies.poll(10, TimeUnit.SECONDS) ?: error("no reply to ${msg.type}")
    }

    fun awaitPush(type: String, timeoutMs: Long = 10_000, match: (WsMessage) -> Boolean = { true }): WsMessage {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            val msg = pushes.poll(50, TimeUnit.MILLISECONDS)
            if (msg != null && msg.type == type && match(msg)) return msg
            if (msg == null) shadowOf(Looper.getMainLooper()).idle()
        }
        error("no $type push")
    }

    override fun close() = socket.close()

    companion object {
        private val json = Json { ignoreUnknownKeys = true; coerceInputValues = true; explicitNulls = false }

        private fun open() = (SSLSocketFactory.getDefault().createSocket("chat.example", 8443) as SSLSocket)
            .apply { soTimeout = 0; startHandshake() }.let { Peer(it) }

        /** One request on a fresh unsubscribed connection. */
        fun request(msg: WsMessage): WsMessage = open().use { it.send(msg) }

        /** [user] logged in and subscribed, so pushes for them arrive here. */
        fun login(user: String): Peer = open().apply {
            token = send(WsMessage(type = "login", username = user, password = PASSWORDS.getValue(user))).token!!
            check(send(WsMessage(type = "subscribe")).success == true)
        }
    }
}

/** The shown text of view [id], a click on it, and a layout's children: the tests' view look-ups. */
fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
fun Activity.click(id: Int) = findViewById<View>(id).performClick()
fun ViewGroup.rows() = (0 until childCount).map { getChildAt(it) }
