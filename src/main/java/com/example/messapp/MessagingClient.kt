/*
 * Keeps one length-framed JSON connection to a fixed server over TLS and turns it into
 * request/reply calls plus a stream of pushed messages. connectAndSubscribe opens TCP, runs the
 * TLS handshake, checks the host name, starts readLoop and sends subscribe. readLoop routes each
 * incoming frame either to pendingResponses for replies or to incomingFlow for everything else.
 * send and sendNoWait write under sendMutex and first reconnect with the saved token if the link
 * is down. When readLoop ends without a manual disconnect, scheduleReconnect retries with growing
 * delays until a connect succeeds or disconnect is called.
 */
package com.example.messapp

import android.util.Log
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetSocketAddress
import java.net.Socket
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

/**
 * Клиент мессенджера: JSON (WsMessage) через TLS TCP, фрейм = 4-байтная длина + UTF-8.
 * Подключение: TLS handshake поверх TCP-соединения с HOST:PORT, затем subscribe.
 */
object MessagingClient {
    private const val HOST = "chat.example"
    private const val PORT = 8443

    /**
     * ignoreUnknownKeys lets frames carry fields WsMessage lacks, and coerceInputValues turns
     * nulls or unknown enum values for non-null properties into their defaults instead of failing
     * the decode.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
    }

    /**
     * SupervisorJob keeps a failed read or reconnect coroutine from cancelling the scope, so later
     * launches still run.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var readJob: Job? = null

    /** Сокет (null = не подключены). При закрытии пробуется переподключение, если !manuallyClosed */
    private var socket: SSLSocket? = null
    /**
     * Set and cleared together with socket in connectAndSubscribe and disconnectInternal.
     */
    private var input: DataInputStream? = null
    private var output: DataOutputStream? = null

    /** Текущий токен сессии для переподключений */
    @Volatile
    private var currentToken: String? = null

    /** Пользователь намеренно вызвал disconnect — не переподключаться */
    @Volatile
    private var manuallyClosed = false

    /**
     * scheduleReconnect checks isActive so only one retry loop runs, and disconnect cancels it.
     */
    private var reconnectJob: Job? = null

    private const val SEND_TIMEOUT_MS = 15_000L
    private const val CONNECT_TIMEOUT_MS = 5_000
    /**
     * With these values the waits between attempts go 2s, 4s, 8s, 16s, then 30s from then on.
     */
    private const val RECONNECT_BASE_DELAY = 2_000L
    private const val RECONNECT_MAX_DELAY = 30_000L
    /**
     * Held by send and sendNoWait so frames are not interleaved and each reply taken from
     * pendingResponses pairs with one request; sendRaw does not lock. connectAndSubscribe holds it
     * too, and send and sendNoWait, which already hold it, reconnect through connectLocked.
     */
    private val sendMutex = Mutex()

    /** Ответы на запросы (type=response) */
    private val pendingResponses = Channel<WsMessage>(Channel.UNLIMITED)
    /**
     * Replies still owed to requests that stopped waiting (a timeout or sendNoWait). Replies come
     * in request order, so readLoop drops that many before handing one to pendingResponses.
     * Guarded by pendingResponses.
     */
    private var lateReplies = 0

    /** Входящие пуши (все сообщения, кроме type=response) */
    private val _incomingFlow = MutableSharedFlow<WsMessage>(replay = 0, extraBufferCapacity = 64)
    /**
     * replay 0 means subscribers only see messages emitted after they subscribe; the 64 extra
     * slots let tryEmit return without suspending.
     */
    val incomingFlow: SharedFlow<WsMessage> = _incomingFlow.asSharedFlow()

    /** Отправить пуш-сообщение подписчикам incomingFlow. */
    fun emitPush(msg: WsMessage) {
        // tryEmit returns false and the message is not delivered when the buffer is full of
        // messages a slow subscriber has not yet taken.
        _incomingFlow.tryEmit(msg)
    }

    @Volatile
    private var connected = false

    /** Есть активное сокетное соединение. */
    fun isConnected(): Boolean = connected && socket?.isConnected == true

    /**
     * TLS handshake на сыром TCP, затем subscribe.
     * fcmToken опционален — регистрация токена Firebase для push.
     */
    suspend fun connectAndSubscribe(token: String, fcmToken: String? = null): Boolean =
        sendMutex.withLock { connectLocked(token, fcmToken) }

    private suspend fun connectLocked(token: String, fcmToken: String?): Boolean = withContext(Dispatchers.IO) {
        if (connected && socket?.isConnected == true) return@withContext true
        manuallyClosed = false
        currentToken = token
        try {
            // The plain socket is connected first so the 5 s connect timeout applies, then TLS is
            // layered over it.
            val plain = Socket().apply {
                keepAlive = true
                connect(InetSocketAddress(HOST, PORT), CONNECT_TIMEOUT_MS)
            }
            val factory = SSLSocketFactory.getDefault() as SSLSocketFactory
            // autoClose true means closing the TLS socket also closes the plain one; soTimeout 0
            // lets readLoop block on a read with no time limit.
            val ssl = (factory.createSocket(plain, HOST, PORT, true) as SSLSocket).apply {
                soTimeout = 0
                startHandshake()
            }
            // Сертификат должен быть выдан для HOST
            if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(HOST, ssl.session)) {
                // Closed before throwing; the catch below then resets the remaining state via
                // disconnectInternal.
                ssl.close()
                throw SSLPeerUnverifiedException("Hostname $HOST not verified")
            }
            socket = ssl
            input = DataInputStream(ssl.getInputStream())
            output = DataOutputStream(ssl.getOutputStream())
            // Must be true before readLoop starts, since the loop runs only while connected, and
            // before sendRaw waits for a reply only readLoop can deliver.
            connected = true
            // Replies owed on an earlier connection never come on this one.
            synchronized(pendingResponses) { lateReplies = 0 }
            readJob = scope.launch { readLoop() }
            // Регистрируем сокет на сервере с токеном
            val resp = sendRaw(WsMessage(type = "subscribe", token = token))
            // A success of null counts as failure just like false.
            if (resp.success != true) {
                disconnectInternal()
                return@withContext false
            }
            // Регистрируем FCM-токен для push-уведомлений; ошибка регистрации не рвёт соединение
            if (!fcmToken.isNullOrBlank()) {
                try {
                    // The reply is read and discarded, so a refused registration still leaves the
                    // connection up.
                    sendRaw(WsMessage(type = "register_fcm_token", token = token, fcmToken = fcmToken))
                } catch (_: Throwable) { }
            }
            true
        } catch (e: Throwable) {
            Log.e("MessagingClient", "TLS connect failed: ${e.message}", e)
            e.printStackTrace()
            // Resets any partly built state so a later attempt starts from a closed socket.
            disconnectInternal()
            false
        }
    }

    suspend fun send(message: WsMessage, timeoutMs: Long = SEND_TIMEOUT_MS): WsMessage = withContext(Dispatchers.IO) {
        sendMutex.withLock {
            // The reconnect passes only the saved token, so fcmToken is not sent again here.
            if (!connected) {
                currentToken?.let { token ->
                    Log.d("MessagingClient", "not connected, trying to reconnect...")
                    connectLocked(token, null)
                }
            }
            if (!connected) {
                Log.e("MessagingClient", "send failed: not connected")
                return@withLock errorResponse("Not connected")
            }
            // Returns the server reply, or an error response on timeout or a write failure.
            sendRaw(message, timeoutMs)
        }
    }

    /**
     * Fire-and-forget — отправить сообщение без ожидания ответа.
     */
    suspend fun sendNoWait(message: WsMessage) {
        withContext(Dispatchers.IO) {
            sendMutex.withLock {
                if (!connected) currentToken?.let { connectLocked(it, null) }
                if (!connected) return@withLock
                val out = output ?: return@withLock
                try {
                    val bytes = json.encodeToString(WsMessage.serializer(), message).toByteArray(Charsets.UTF_8)
                    // Same frame as sendRaw: 4-byte big-endian length, then the UTF-8 bytes; the
                    // reply the server sends is dropped by readLoop.
                    out.writeInt(bytes.size); out.write(bytes); out.flush()
                    synchronized(pendingResponses) { lateReplies++ }
                } catch (e: Throwable) { Log.w("MessagingClient", "sendNoWait failed: ${e.message}") }
            }
        }
    }

    private suspend fun sendRaw(message: WsMessage, timeoutMs: Long = SEND_TIMEOUT_MS): WsMessage {
        val out = output ?: return errorResponse("Not connected")
        // Очищаем устаревшие ответы из канала (от предыдущих таймаутов)
        while (pendingResponses.tryReceive().isSuccess) { /* skip */ }
        return try {
            val bytes = json.encodeToString(WsMessage.serializer(), message).toByteArray(Charsets.UTF_8)
            out.writeInt(bytes.size)
            out.write(bytes)
            out.flush()
            // Takes the first reply after the write; if none arrives within timeoutMs, for example
            // 15000 ms by default, the reply is dropped now or, once it arrives, by readLoop.
            withTimeoutOrNull(timeoutMs) {
                pendingResponses.receive()
            } ?: run {
                synchronized(pendingResponses) { if (pendingResponses.tryReceive().isFailure) lateReplies++ }
                errorResponse("Таймаут ожидания ответа")
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            // Failures come back as response objects with success false, so callers check the
            // result rather than catch.
            errorResponse("TCP error: ${e.localizedMessage}")
        }
    }

    /**
     * Снять регистрацию FCM-токена.
     */
    suspend fun unregisterFcmToken() {
        val token = currentToken ?: return
        // Only acts on a live connection, so unlike send it never triggers a reconnect.
        if (!connected || socket?.isConnected != true) return
        try {
            send(WsMessage(type = "unregister_fcm_token", token = token))
        } catch (e: Throwable) {
            Log.w("MessagingClient", "unregister_fcm_token failed: ${e.message}")
        }
    }

    /** Закрыть соединение вручную. Переподключения не будет. */
    fun disconnect() {
        // Set before closing so readLoop, once its blocked read fails, returns without scheduling
        // a reconnect.
        manuallyClosed = true
        // send() reconnects with the saved token; after a manual close it has none to use.
        currentToken = null
        reconnectJob?.cancel()
        reconnectJob = null
        disconnectInternal()
    }

    /** Внутреннее: закрыть сокет без флага manuallyClosed (для внутренних дисконнектов). */
    private fun disconnectInternal() {
        // Cleared first so readLoop sees wasConnected false and schedules no reconnect for
        // internal closes.
        connected = false
        readJob?.cancel()
        readJob = null
        // Closing the streams and socket makes the blocked readInt in readLoop throw, which is
        // what actually ends it.
        try { input?.close() } catch (_: Throwable) { }
        try { output?.close() } catch (_: Throwable) { }
        try { socket?.close() } catch (_: Throwable) { }
        socket = null
        input = null
        output = null
        // A request still waiting for its reply gets this error now, instead of taking the first
        // reply of the next connection; with no one waiting, the next sendRaw drains it.
        pendingResponses.trySend(errorResponse("Not connected"))
    }

    private suspend fun readLoop() {
        val inp = input ?: return
        val sock = socket
        try {
            while (connected) {
                val len = inp.readInt()
                // The limit is 64 MiB, 67,108,864 bytes; a zero, negative or larger length ends
                // the loop and goes to the reconnect check.
                if (len <= 0 || len > 64 * 1024 * 1024) break
                val bytes = ByteArray(len)
                inp.readFully(bytes)
                val line = String(bytes, Charsets.UTF_8)
                // A frame that fails to decode throws, is caught below and ends the loop like a
                // closed connection.
                val msg = json.decodeFromString(WsMessage.serializer(), line)
                if (msg.type == "response") {
                    // The channel is unbounded, so trySend does not fail for lack of room.
                    synchronized(pendingResponses) { if (lateReplies > 0) lateReplies-- else pendingResponses.trySend(msg) }
                } else {
                    // Пуш — рассылаем подписчикам
                    _incomingFlow.emit(msg)
                }
            }
        } catch (_: Throwable) { /* соединение закрыто */ }
        // This loop's socket is closed whichever way the loop ended, so a reconnect leaves none open.
        try { sock?.close() } catch (_: Throwable) { }
        // wasConnected false means disconnectInternal already ran, so no reconnect follows.
        val wasConnected = connected
        connected = false
        // Не переподключаемся, если пользователь сам закрыл соединение
        if (!wasConnected || manuallyClosed) return
        scheduleReconnect()
    }

    private fun scheduleReconnect() {
        val token = currentToken ?: return
        // Если уже идёт переподключение — не создаём второе
        if (reconnectJob?.isActive == true) return
        reconnectJob = scope.launch {
            // The delay comes before each attempt, including the first.
            var delayMs = RECONNECT_BASE_DELAY
            while (!manuallyClosed) {
                delay(delayMs)
                if (manuallyClosed) return@launch
                val ok = connectAndSubscribe(token)
                if (ok) {
                    // Обновить список диалогов
                    _incomingFlow.emit(WsMessage(type = "dialog_updated"))
                    break
                }
                // Doubles each round and is capped: 16000 becomes 32000, which is then held at
                // 30000.
                delayMs = (delayMs * 2).coerceAtMost(RECONNECT_MAX_DELAY)
            }
        }
    }

    /**
     * type "response" matches what readLoop routes to pendingResponses, so callers handle local
     * failures like server replies.
     */
    private fun errorResponse(error: String) = WsMessage(type = "response", success = false, message = error)
}
