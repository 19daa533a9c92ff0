/*
 * One short-lived connection to the messaging server, for screens that make a request or two
 * outside the shared MessagingClient session (login, group creation). connect opens TCP, runs the
 * TLS handshake and checks the host name like MessagingClient; send writes one length-framed
 * WsMessage and reads the next frame as its reply; close ends the connection. No subscribe is
 * sent, so the server pushes nothing here, and every request carries its own token. send throws
 * on I/O errors, which its callers catch.
 */
package com.example.messapp

import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetSocketAddress
import java.net.Socket
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

class TcpClient {
    private var socket: SSLSocket? = null
    private var input: DataInputStream? = null
    private var output: DataOutputStream? = null

    /** true, если соединение установлено и сертификат выдан для HOST. */
    suspend fun connect(): Boolean = withContext(Dispatchers.IO) {
        try {
            val plain = Socket().apply { connect(InetSocketAddress(HOST, PORT), TIMEOUT_MS) }
            val ssl = ((SSLSocketFactory.getDefault() as SSLSocketFactory)
                .createSocket(plain, HOST, PORT, true) as SSLSocket).apply {
                soTimeout = TIMEOUT_MS
                startHandshake()
            }
            socket = ssl
            if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(HOST, ssl.session)) {
                close()
                return@withContext false
            }
            input = DataInputStream(ssl.inputStream)
            output = DataOutputStream(ssl.outputStream)
            true
        } catch (_: Exception) {
            close()
            false
        }
    }

    suspend fun send(message: WsMessage): WsMessage = withContext(Dispatchers.IO) {
        val out = output ?: throw IllegalStateException("Нет соединения")
        val inp = input ?: throw IllegalStateException("Нет соединения")
        val bytes = json.encodeToString(WsMessage.serializer(), message).toByteArray(Charsets.UTF_8)
        out.writeInt(bytes.size)
        out.write(bytes)
        out.flush()
        val reply = ByteArray(inp.readInt())
        inp.readFully(reply)
        json.decodeFromString(WsMessage.serializer(), String(reply, Charsets.UTF_8))
    }

    fun close() {
        try { socket?.close() } catch (_: Exception) { }
        socket = null
        input = null
        output = null
    }

    private companion object {
        const val HOST = "chat.example"
        const val PORT = 8443
        const val TIMEOUT_MS = 15_000
        val json = Json {
            ignoreUnknownKeys = true
            coerceInputValues = true
        }
    }
}
