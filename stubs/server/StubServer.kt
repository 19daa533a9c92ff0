/*
 * Stand-in for the messaging server: the TLS listeners. Port 8443 speaks the framed JSON protocol
 * (4-byte big-endian length + UTF-8 WsMessage), port 443 serves avatars and uploads over HTTPS.
 * One thread per connection, the state under one lock. main() is the README's start command;
 * tests call StubServer.start() once and StubServer.reset() before each test.
 */
package com.example.stubserver

import com.example.messapp.WsMessage
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.FileInputStream
import java.lang.management.ManagementFactory
import java.net.InetAddress
import java.security.KeyStore
import java.util.concurrent.ConcurrentLinkedQueue
import javax.management.ObjectName
import javax.management.StandardMBean
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLServerSocket
import javax.net.ssl.SSLSocket
import kotlin.concurrent.thread
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json

/** Сброс, доступный через JMX: так reset() доходит до сервера, запущенного другим загрузчиком классов (песочницей Robolectric). */
interface StubControl {
    fun reset()
}

object StubServer {
    const val CHAT_PORT = 8443
    const val FILES_PORT = 443
    private const val MAX_FRAME = 64 * 1024 * 1024
    private val NAME = ObjectName("com.example.stubserver:type=StubServer")
    private val lock = Any()
    private var state = State()
    private var started = false
    private var elsewhere = false

    /** Поднимает оба сервера на фоновых потоках; повторный вызов ничего не делает. */
    @Synchronized
    fun start() {
        if (started) return
        val mbeans = ManagementFactory.getPlatformMBeanServer()
        if (mbeans.isRegistered(NAME)) {
            elsewhere = true
            started = true
            return
        }
        val fresh = loadSeed()
        val ctx = sslContext()
        val host = InetAddress.getByName("127.0.0.1")
        val chat = ctx.serverSocketFactory.createServerSocket(CHAT_PORT, 50, host) as SSLServerSocket
        val files = ctx.serverSocketFactory.createServerSocket(FILES_PORT, 50, host) as SSLServerSocket
        synchronized(lock) { state = fresh }
        thread(isDaemon = true, name = "stub-chat") { acceptLoop(chat, ::serveChat) }
        thread(isDaemon = true, name = "stub-files") { acceptLoop(files, ::serveFile) }
        mbeans.registerMBean(StandardMBean(object : StubControl {
            override fun reset() = resetHere()
        }, StubControl::class.java), NAME)
        started = true
    }

    /** Закрывает все соединения и заново читает seed.json. */
    fun reset() {
        check(started) { "StubServer.start() не вызван" }
        if (elsewhere) ManagementFactory.getPlatformMBeanServer().invoke(NAME, "reset", null, null) else resetHere()
    }

    private fun resetHere() {
        val fresh = loadSeed()
        val old = synchronized(lock) {
            val conns = state.conns.toList()
            state = fresh
            conns
        }
        old.forEach { it.close() }
    }

    private fun sslContext(): SSLContext {
        val pass = "changeit".toCharArray()
        val ks = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("stub.keystore") ?: "target/tls/server.p12").use { ks.load(it, pass) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, pass) }
        return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
    }

    private fun acceptLoop(server: SSLServerSocket, serve: (SSLSocket) -> Unit) {
        while (true) {
            val s = runCatching { server.accept() as SSLSocket }.getOrNull() ?: continue
            thread(isDaemon = true) { runCatching { serve(s) } }
        }
    }

    private fun serveChat(s: SSLSocket) {
        val c = Conn(s)
        val st = synchronized(lock) { state.also { it.conns += c } }
        try {
            val input = DataInputStream(BufferedInputStream(s.inputStream))
            while (true) {
                val len = input.readInt()
                if (len !in 1..MAX_FRAME) break
                val bytes = ByteArray(len).also { input.readFully(it) }
                val req = runCatching { decoder.decodeFromString(WsMessage.serializer(), String(bytes, Charsets.UTF_8)) }
                synchronized(lock) { st.handle(c, req.getOrNull()) }.forEach { it.flush() }
            }
        } catch (_: Exception) {
        } finally {
            c.close()
            synchronized(lock) { st.drop(c) }
        }
    }

    /** Минимальный HTTP/1.1: только GET, строка запроса без query, ответ с Content-Length и Connection: close. */
    private fun serveFile(s: SSLSocket): Unit = s.use {
        s.soTimeout = 15_000
        val reader = s.inputStream.bufferedReader(Charsets.ISO_8859_1)
        val request = reader.readLine()?.split(' ') ?: return
        while (!reader.readLine().isNullOrEmpty()) Unit
        val path = request.getOrElse(1) { "" }.substringBefore('?')
        val file = if (request[0] == "GET") synchronized(lock) { state.file(path) } else null
        val body = file?.bytes ?: "Not found".toByteArray()
        val head = (if (file != null) "HTTP/1.1 200 OK" else "HTTP/1.1 404 Not Found") +
            "\r\nContent-Type: ${file?.mime ?: "text/plain"}\r\nContent-Length: ${body.size}\r\nConnection: close\r\n\r\n"
        s.outputStream.apply {
            write(head.toByteArray(Charsets.ISO_8859_1))
            write(body)
            flush()
        }
    }

    private val decoder = Json { ignoreUnknownKeys = true; coerceInputValues = true }

    @OptIn(ExperimentalSerializationApi::class)
    internal val encoder = Json { explicitNulls = false; encodeDefaults = false }
}

/** Одно соединение протокола: ответы и пуши копятся в очереди и пишутся под замком соединения, по порядку. */
class Conn(private val socket: SSLSocket) {
    private val out = DataOutputStream(BufferedOutputStream(socket.outputStream))
    private val queue = ConcurrentLinkedQueue<WsMessage>()
    /** Пользователь, для которого соединение прислало subscribe (null — только ответы). */
    var user: User? = null
    var background = false

    fun enqueue(m: WsMessage) {
        queue.add(m)
    }

    fun flush() = synchronized(this) {
        try {
            while (true) {
                val m = queue.poll() ?: break
                val bytes = StubServer.encoder.encodeToString(WsMessage.serializer(), m).toByteArray(Charsets.UTF_8)
                out.writeInt(bytes.size)
                out.write(bytes)
            }
            out.flush()
        } catch (_: Exception) {
            close()
        }
    }

    fun close() {
        runCatching { socket.close() }
    }
}

fun main() {
    StubServer.start()
    println("Заглушка сервера: протокол на 127.0.0.1:${StubServer.CHAT_PORT}, файлы на https://127.0.0.1:${StubServer.FILES_PORT}")
    Thread.currentThread().join()
}
