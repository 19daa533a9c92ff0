/*
 * Keeps a per-account local copy of private-chat messages in step with a messaging server and
 * serves it to the UI. Reads always come from the local database, while sync asks the server for
 * messages after a per-(user, peer) cursor kept in SharedPreferences, inserts unseen server ids
 * and moves the cursor forward. Send, reaction, delete and read actions change local rows only
 * after the server reports success. Every local change is announced on `changes` with the affected
 * chat so observers can re-read. init must run first, because it stores the application context,
 * creates the database and starts the single push collector that dao() and cursorPrefs() depend
 * on.
 */
package com.example.messapp

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Источник сообщений личных чатов.
 *
 * UI читает сообщения из локальной БД через [observe]; серверная
 * история подтягивается в БД через [sync], курсор последнего
 * серверного id хранится в SharedPreferences. Входящие push-сообщения
 * обрабатываются собственным слушателем в отдельном скоупе.
 */
object ChatRepository {

    /** Версия одноразовой правки [repairDeletedMessagesOnce]. */
    private const val REPAIR_VERSION = 1

    /**
     * Размер ответа get_messages, начиная с которого история считается
     * неполной, если сервер не сообщил hasMore.
     */
    private const val MAX_SYNC_MESSAGES = 1000

    /**
     * Lives as long as the object. SupervisorJob keeps a failing child from cancelling the scope
     * itself, and Dispatchers.IO runs database and socket work off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Read and written only inside the synchronized init, so at most one push collector is ever
     * launched.
     */
    private var started = false
    /**
     * Stays null until init runs. While it is null, every session-dependent method returns its
     * "not signed in" result.
     */
    private var appContext: Context? = null
    private var db: LocalDb? = null

    /** Сигнал об изменениях в БД; значение — собеседник (или пустая строка). */
    internal val _changes = MutableSharedFlow<String>(extraBufferCapacity = 32)
    /**
     * No replay, and 32 extra buffer slots. tryEmit never suspends: with slow subscribers and a
     * full buffer the signal is dropped, and with no subscribers it is simply lost. Observers must
     * therefore re-query the database rather than count signals.
     */
    val changes: SharedFlow<String> = _changes.asSharedFlow()

    /**
     * One Json instance serves both URL and reaction snapshots. ignoreUnknownKeys lets stored
     * reaction objects that carry extra fields still decode.
     */
    private val snapshotJson = Json { ignoreUnknownKeys = true }

    /**
     * A null or empty list yields null, so no album snapshot is stored. A serialization failure
     * also yields null instead of throwing. For example, ["a","b"] becomes the JSON array text
     * ["a","b"].
     */
    private fun encodeUrls(urls: List<String>?): String? =
        if (urls.isNullOrEmpty()) null
        else runCatching { snapshotJson.encodeToString(ListSerializer(String.serializer()), urls) }.getOrNull()

    /** Разбирает сохранённый JSON-снапшот фотоальбома в список url. */
    fun imageUrlsOf(raw: String?): List<String>? =
        if (raw.isNullOrBlank()) null
        else runCatching { snapshotJson.decodeFromString(ListSerializer(String.serializer()), raw) }.getOrNull()

    /**
     * Stores null for an empty list. Because reactionsOf maps null or blank back to an empty list,
     * "no reactions" and "no snapshot" read the same way.
     */
    internal fun encodeReactions(reactions: List<MessageReaction>?): String? =
        if (reactions.isNullOrEmpty()) null
        else runCatching { snapshotJson.encodeToString(ListSerializer(MessageReaction.serializer()), reactions) }.getOrNull()

    /** Разбирает сохранённый JSON-снапшот реакций в список. */
    fun reactionsOf(raw: String?): List<MessageReaction> =
        if (raw.isNullOrBlank()) emptyList()
        else runCatching { snapshotJson.decodeFromString(ListSerializer(MessageReaction.serializer()), raw) }.getOrDefault(emptyList())

    /**
     * Создаёт БД и один раз запускает слушатель входящих сообщений.
     * Безопасно вызывать повторно.
     */
    @Synchronized
    fun init(context: Context) {
        // Keeps the application context rather than the caller's, so no Activity is held by this
        // long-lived object.
        val app = context.applicationContext
        appContext = app
        // The database is created once; later calls reuse it.
        if (db == null) db = LocalDb.create(app)
        // The context and database are set before this check, so a repeated call still refreshes
        // them but never starts a second listener.
        if (started) return
        started = true
        listenForPushes()
    }

    /**
     * Инициализирует репозиторий и подключает сокет, если он не подключён.
     * false, если нет сессии или подключиться не удалось.
     */
    suspend fun ensureReady(context: Context): Boolean {
        // Runs first so that dao() and the session lookups below have a context.
        init(context)
        val s = SessionManager(context.applicationContext)
        val token = s.getToken()
        // Without a stored token it returns false without touching the network.
        if (token.isNullOrBlank()) return false
        if (MessagingClient.isConnected()) return true
        // Passes the session's push token along; the connection result becomes this method's
        // result.
        return MessagingClient.connectAndSubscribe(token, s.getFcmToken())
    }

    /**
     * Throws IllegalStateException if init has not run yet.
     */
    internal fun dao(): LocalMessageDao =
        (db ?: error("ChatRepository.init(context) не вызван")).messages()

    /** Моё имя пользователя. null, если не авторизован. */
    internal fun myUsername(): String? {
        val ctx = appContext ?: return null
        // Normalized by trim and lowercase, so " Alice " becomes "alice". A blank name becomes
        // null. Push senders get the same normalization, so both sides produce the same key.
        return SessionManager(ctx).getUsername()?.trim()?.lowercase().takeIf { !it.isNullOrBlank() }
    }

    /**
     * The !! throws if init has not run.
     */
    private fun cursorPrefs(): SharedPreferences =
        appContext!!.getSharedPreferences("chat_sync", Context.MODE_PRIVATE)

    /**
     * Scoped per account and peer. For example, me "alice" with peer "bob" gives
     * "cursor_alice_bob", so switching accounts never reuses another user's cursor.
     */
    private fun cursorKey(me: String, peer: String) = "cursor_${me}_$peer"

    /** Реактивный список сообщений для PM с [peer]. [] если не авторизован. */
    fun observe(peer: String): Flow<List<LocalMessage>> {
        // With no session it returns a flow that emits one empty list.
        val me = myUsername() ?: return flowOf(emptyList())
        return dao().observe(me, peer).map { rows -> rows.filter { !it.deleted } }
    }

    /** Короткая дружественная строка последнего видимого сообщения (превью диалога). */
    suspend fun previewFor(peer: String): String? {
        val me = myUsername() ?: return null
        val last = dao().last(me, peer)?.takeIf { !it.deleted } ?: return null
        // The order of these checks sets preview priority: call log, then file, then album, then
        // single photo, then plain text.
        if (last.kind == "call") {
            val info = callLogInfo(last.fromUser, last.callStatus, last.callDuration, me)
            return "📞 ${info.label}"
        }
        if (!last.fileUrl.isNullOrBlank()) return "📎 ${last.fileName ?: "Файл"}"
        if (!last.imageUrlsJson.isNullOrBlank()) {
            // An album snapshot that fails to parse counts as 1 and shows "📷 Фото". Three URLs
            // give "📷 Альбом · 3".
            val n = imageUrlsOf(last.imageUrlsJson)?.size ?: 1
            return if (n > 1) "📷 Альбом · $n" else "📷 Фото"
        }
        if (!last.imageUrl.isNullOrBlank()) return "📷 Фото"
        return last.text
    }

    /**
     * Заменяет серверное превью [DialogInfo.lastMessage] локальным
     * (только для личных чатов, если локальное превью есть).
     */
    suspend fun withLocalPreviews(dialogs: List<DialogInfo>): List<DialogInfo> =
        dialogs.map { d ->
            if (d.isGroup) d
            else previewFor(d.username)?.let { d.copy(lastMessage = it) } ?: d
        }

    /**
     * Синхронизирует личные диалоги, где последнее локальное сообщение
     * отсутствует или старше серверного [DialogInfo.lastTimestamp].
     * Диалоги обходятся последовательно, ошибки отдельных чатов
     * игнорируются.
     */
    suspend fun syncOutdated(dialogs: List<DialogInfo>) {
        val me = myUsername() ?: return
        for (d in dialogs) {
            if (d.isGroup) continue
            val local = dao().last(me, d.username)
            // Uses a strict comparison, so equal timestamps skip the sync. A chat with no local
            // message is always synced.
            if (local == null || local.timestamp < d.lastTimestamp) {
                // Chats are synced one after another, and a failure in one chat is swallowed so
                // the loop continues.
                runCatching { sync(d.username) }
            }
        }
    }

    /**
     * Синхронизирует по очереди все известные локально диалоги,
     * ошибки отдельных чатов игнорируются.
     */
    internal suspend fun syncAllKnown() {
        val me = myUsername() ?: return
        for (peer in dao().peers(me)) runCatching { sync(peer) }
    }

    /** Тянет в БД серверную историю с [peer], новее сохранённого курсора. */
    suspend fun sync(peer: String) {
        // The success flag from syncAfterCursor is discarded here.
        syncAfterCursor(peer)
    }

    /**
     * Запрашивает у сервера сообщения с [peer] после курсора, вставляет
     * новые и двигает курсор к наибольшему полученному id.
     * true, если сервер ответил успешно.
     */
    private suspend fun syncAfterCursor(peer: String): Boolean {
        val me = myUsername() ?: return false
        // A missing context and a missing token both end up blank, and either returns false.
        val token = appContext?.let { SessionManager(it).getToken() }.orEmpty()
        if (token.isBlank()) return false

        val prefs = cursorPrefs()
        // Defaults to 0 when nothing is stored, so the first sync requests everything after id 0.
        val cursor = prefs.getLong(cursorKey(me, peer), 0L)

        val resp = MessagingClient.send(
            WsMessage(type = "get_messages", token = token, toUser = peer, afterId = cursor)
        )
        // On failure the cursor stays where it was, so the next sync retries the same range.
        if (resp.success != true) return false

        // Sorted ascending by server id. Messages without an id sort first as 0 and are then
        // skipped by the loop.
        val msgs = resp.messages.orEmpty().sortedBy { it.id ?: 0L }
        var maxSeen = cursor
        var inserted = false
        for (cm in msgs) {
            val sid = cm.id ?: continue
            if (ingest(me, peer, cm, sid)) inserted = true
            // maxSeen also counts ids that were already stored, so the cursor advances even when
            // nothing is new. Example: cursor 10 and ids 11, 12 (already stored) and 15 move the
            // cursor to 15.
            if (sid > maxSeen) maxSeen = sid
        }
        // The cursor only ever moves forward. apply() writes the preference asynchronously.
        if (maxSeen > cursor) prefs.edit().putLong(cursorKey(me, peer), maxSeen).apply()
        // At most one signal per sync, sent only if at least one row was inserted.
        if (inserted) _changes.tryEmit(peer)
        return true
    }

    /**
     * Вставляет одно серверное сообщение. true, когда оно было новым
     * (такого serverId у пары (owner, peer) ещё не было).
     */
    private suspend fun ingest(me: String, peer: String, cm: ChatMessage, sid: Long): Boolean {
        val dao = dao()
        // Deduplicates by (owner, peer, serverId) before inserting. An insert result of -1 also
        // counts as "not new".
        if (dao.count(me, peer, sid) > 0) return false
        // A null isRead from the server is stored as unread.
        return dao.insert(
            LocalMessage(
                owner = me,
                peer = peer,
                serverId = sid,
                fromUser = cm.fromUser,
                text = cm.text,
                imageUrl = cm.imageUrl,
                timestamp = cm.timestamp,
                fileUrl = cm.fileUrl,
                fileName = cm.fileName,
                fileMime = cm.fileMime,
                fileSize = cm.fileSize,
                imageUrlsJson = encodeUrls(cm.imageUrls),
                albumId = cm.albumId,
                reactionsJson = encodeReactions(cm.reactions),
                replyToId = cm.replyToId,
                replyToText = cm.replyToText,
                replyToUser = cm.replyToUser,
                replyToDisplayName = cm.replyToDisplayName,
                replyToImageUrl = cm.replyToImageUrl,
                fromUserEquippedBadge = cm.fromUserEquippedBadge,
                readByPeer = cm.isRead == true,
                kind = cm.kind,
                callStatus = cm.callStatus,
                callDuration = cm.callDuration
            )
        ) != -1L
    }

    /** Результат отправки. */
    data class SendResult(val ok: Boolean, val error: String? = null)

    /**
     * Отправляет текстовое сообщение [peer] и сохраняет отправленное
     * сообщение в БД. Перед отправкой подтягивает историю чата.
     */
    suspend fun sendText(peer: String, text: String, replyToId: Long? = null): SendResult {
        /**
         * These error strings reach the caller unchanged.
         */
        val me = myUsername() ?: return SendResult(false, "Нет активной сессии")
        val token = appContext?.let { SessionManager(it).getToken() }
        if (token.isNullOrBlank()) return SendResult(false, "Сессия истекла")
        /**
         * Pulls newer history before sending. Its result is ignored, so the send still goes ahead
         * if the sync fails.
         */
        syncAfterCursor(peer)

        val resp = MessagingClient.send(
            WsMessage(
                type = "send_message",
                token = token,
                toUser = peer,
                text = text,
                replyToId = replyToId
            )
        )
        /**
         * Uses the server's message when present, otherwise a default text.
         */
        if (resp.success != true) return SendResult(false, resp.message ?: "Ошибка отправки")

        val sent = resp.chatMessage
        val sentId = sent?.id
        /**
         * If the server does not echo the message with an id, the result is still success but
         * nothing is stored locally. The stored text is the locally typed text.
         */
        if (sent != null && sentId != null) {
            // The insert result is not checked; the change signal follows either way.
            dao().insert(
                LocalMessage(
                    owner = me,
                    peer = peer,
                    serverId = sentId,
                    fromUser = me,
                    text = text,
                    imageUrl = null,
                    timestamp = sent.timestamp,
                        fileUrl = null,
                    fileName = null,
                    fileMime = null,
                    fileSize = null,
                    imageUrlsJson = null,
                    albumId = null,
                    reactionsJson = encodeReactions(sent.reactions),
                    replyToId = sent.replyToId,
                    replyToText = sent.replyToText,
                    replyToUser = sent.replyToUser,
                    replyToDisplayName = sent.replyToDisplayName,
                    replyToImageUrl = sent.replyToImageUrl,
                    fromUserEquippedBadge = sent.fromUserEquippedBadge,
                    readByPeer = false,
                    kind = sent.kind,
                    callStatus = sent.callStatus,
                    callDuration = sent.callDuration
                )
            )
            _changes.tryEmit(peer)
        }
        return SendResult(true)
    }

    /**
     * Сохраняет уже отправленное сообщение [cm] в БД.
     * true, если оно было вставлено.
     */
    suspend fun saveSentMessage(peer: String, cm: ChatMessage): Boolean {
        val me = myUsername() ?: return false
        val id = cm.id ?: return false
        // Requires a server id, because local rows are keyed by it. A blank sender falls back to
        // the current user.
        val inserted = dao().insert(
            LocalMessage(
                owner = me,
                peer = peer,
                serverId = id,
                fromUser = cm.fromUser.ifBlank { me },
                text = cm.text,
                imageUrl = cm.imageUrl,
                timestamp = cm.timestamp,
                fileUrl = cm.fileUrl,
                fileName = cm.fileName,
                fileMime = cm.fileMime,
                fileSize = cm.fileSize,
                imageUrlsJson = encodeUrls(cm.imageUrls),
                albumId = cm.albumId,
                reactionsJson = encodeReactions(cm.reactions),
                replyToId = cm.replyToId,
                replyToText = cm.replyToText,
                replyToUser = cm.replyToUser,
                replyToDisplayName = cm.replyToDisplayName,
                replyToImageUrl = cm.replyToImageUrl,
                fromUserEquippedBadge = cm.fromUserEquippedBadge,
                readByPeer = cm.isRead == true,
                kind = cm.kind,
                callStatus = cm.callStatus,
                callDuration = cm.callDuration
            )
        )
        // Signals only when the row was actually inserted, i.e. the insert did not return -1.
        if (inserted != -1L) _changes.tryEmit(peer)
        return inserted != -1L
    }

    suspend fun markRead(peer: String, ids: List<Long>) {
        // Drops non-positive ids and duplicates, so [5, 5, 0, 7] becomes [5, 7]. An empty result
        // returns before any network call.
        val distinct = ids.filter { it > 0L }.distinct()
        if (distinct.isEmpty()) return
        val me = myUsername() ?: return
        val token = appContext?.let { SessionManager(it).getToken() }.orEmpty()
        if (token.isBlank()) return

        val res = MessagingClient.send(
            WsMessage(
                type = "mark_read",
                token = token,
                messageIds = distinct
            )
        )
        // Локально отмечаем прочитанными только после успешного ответа сервера.
        if (res.success == true) {
            // Rows are selected by owner and ids. The peer is used only to label the change
            // signal.
            dao().markReadByPeer(me, distinct)
            _changes.tryEmit(peer)
        }
    }

    /**
     * On success the server's returned reaction list replaces the local snapshot. A null list
     * becomes empty and is stored as null, which clears the reactions.
     */
    suspend fun setReaction(peer: String, serverId: Long, emoji: String): SendResult {
        val me = myUsername() ?: return SendResult(false, "Нет активной сессии")
        val token = appContext?.let { SessionManager(it).getToken() }
        if (token.isNullOrBlank()) return SendResult(false, "Сессия истекла")

        val resp = MessagingClient.send(
            WsMessage(
                type = "set_reaction",
                token = token,
                emoji = emoji,
                id = serverId
            )
        )
        if (resp.success != true) return SendResult(false, resp.message ?: "Не удалось поставить реакцию")

        dao().setReactions(me, peer, serverId, encodeReactions(resp.reactions ?: emptyList()))
        _changes.tryEmit(peer)
        return SendResult(true)
    }

    suspend fun deleteMessage(peer: String, serverId: Long, forAll: Boolean): SendResult {
        val me = myUsername() ?: return SendResult(false, "Нет активной сессии")
        val token = appContext?.let { SessionManager(it).getToken() }
        if (token.isNullOrBlank()) return SendResult(false, "Сессия истекла")

        val resp = MessagingClient.send(
            WsMessage(
                type = "delete_message",
                token = token,
                id = serverId,
                deleteForAll = forAll
            )
        )
        if (resp.success != true) return SendResult(false, resp.message ?: "Не удалось удалить сообщение")

        // Deleting for everyone marks the server id regardless of chat. Otherwise the marking is
        // limited to this chat.
        if (forAll) {
            dao().markDeletedEverywhere(me, serverId)
        } else {
            dao().markDeleted(me, peer, serverId)
        }
        _changes.tryEmit(peer)
        return SendResult(true)
    }

    /**
     * The chat is unknown here, so the signal carries an empty string.
     */
    suspend fun markMessageDeleted(serverId: Long) {
        val me = myUsername() ?: return
        dao().markDeletedEverywhere(me, serverId)
        _changes.tryEmit("")
    }

    /** «Очистить чат»: помечает удалёнными все локальные сообщения чата с [peer]. */
    suspend fun clearLocalChat(peer: String) {
        val me = myUsername() ?: return
        // Rows are only marked deleted, not removed.
        dao().markChatDeleted(me, peer)
        _changes.tryEmit(peer)
    }

    /**
     * Однократно сверяет локальные сообщения всех известных чатов с
     * сервером и помечает удалёнными те, которых на сервере больше нет.
     * Выполняется один раз для каждой [REPAIR_VERSION].
     */
    suspend fun repairDeletedMessagesOnce() {
        val app = appContext ?: return
        val prefs = app.getSharedPreferences("chat_repair", Context.MODE_PRIVATE)
        // A missing value reads as 0, so a fresh install always runs the repair once.
        if (prefs.getInt("version", 0) >= REPAIR_VERSION) return // уже исправлено
        // Returning before the version is saved means a later call retries the repair.
        if (!MessagingClient.isConnected()) return // без соединения версию не сохраняем
        val me = myUsername() ?: return
        for (peer in dao().peers(me)) {
            // Failures in individual chats are swallowed, and the version is still saved
            // afterwards, so those chats are not retried.
            runCatching { reconcileDeleted(me, peer) }
        }
        prefs.edit().putInt("version", REPAIR_VERSION).apply()
    }

    /**
     * Запрашивает историю чата с начала (afterDbId=0) и помечает
     * удалёнными локальные сообщения, чьих server-id в ответе нет.
     * Ничего не делает, если ответ может быть неполным.
     */
    private suspend fun reconcileDeleted(me: String, peer: String) {
        val token = appContext?.let { SessionManager(it).getToken() } ?: return
        // Chats with no local rows are skipped without a request.
        val local = dao().all(me, peer)
        if (local.isEmpty()) return
        val resp = MessagingClient.send(
            WsMessage(
                type = "get_messages", token = token,
                toUser = peer, afterId = 0L
            )
        )
        if (resp.success != true) return
        val serverMsgs = resp.messages ?: return
        // Неполное окно истории: отсутствие id в ответе ничего не значит.
        if (resp.hasMore == true) return
        // Without a hasMore flag, a full-sized reply counts as incomplete. Example: 1000 messages
        // skips the reconcile, while 999 proceeds.
        if (resp.hasMore == null && serverMsgs.size >= MAX_SYNC_MESSAGES) return
        val serverIds = serverMsgs.mapNotNull { it.id }.toSet()
        // Candidates are local server ids absent from the server reply, deduplicated.
        val candidates = local.map { it.serverId }.filter {
            it !in serverIds
        }.distinct()
        if (candidates.isEmpty()) return
        // Marks the candidates in batches of at most 500. For example, 1200 ids become batches of
        // 500, 500 and 200.
        for (group in candidates.chunked(500)) {
            dao().markDeletedByIds(me, peer, group)
        }
        _changes.tryEmit(peer)
    }

    // ---- incoming live pushes (chat open OR not) --------------------------

    private fun listenForPushes() {
        // A single collector on the IO scope handles pushes one at a time, in arrival order.
        scope.launch {
            MessagingClient.incomingFlow.collect { push: WsMessage ->
                when (push.type) {
                    "new_message" -> {
                        val msg = push.chatMessage ?: return@collect
                        // return@collect skips only this push; collection continues with the next
                        // one.
                        val me = myUsername() ?: return@collect

                        // Group messages are stored with the group id in the peer slot. The signal
                        // fires whether or not a row was inserted.
                        if (msg.groupId != null) {
                            ingest(me, msg.groupId.toString(), msg, msg.id ?: -1L)
                            _changes.tryEmit(msg.groupId.toString())
                        } else {
                            // The sender name is normalized the same way as myUsername(), so the
                            // peer key matches the keys used by sync.
                            val peer = msg.fromUser.trim().lowercase()
                            val sid = msg.id ?: return@collect
                            // Older history is pulled first, off the collector, so rows go in in
                            // message order, which dao().last() relies on; ingest пропускает уже
                            // сохранённый serverId. Signals even when ingest found a duplicate.
                            scope.launch {
                                syncAfterCursor(peer)
                                ingest(me, peer, msg, sid)
                                _changes.tryEmit(peer)
                            }
                        }
                    }
                    // Обновления, после которых UI перечитывает БД.
                    "reaction_update", "delete_ack", "delete_for_all",
                    "clear_ack", "edit_ack", "edit_for_all" -> {
                        // No database write happens here. The peers that hold the push's message
                        // id are emitted as the change keys, and a missing id skips the push.
                        val id = push.id ?: return@collect
                        val me = myUsername() ?: return@collect
                        for (peer in dao().peersForServerIds(me, listOf(id))) _changes.tryEmit(peer)
                    }

                    else -> Unit
                }
            }
        }
        // Живые обновления БД по остальным событиям (прочтение, удаление, реакции, диалоги).
        scope.launch { MessagingClient.incomingFlow.collect(WsMessageCollector(scope)) }
    }

    /** Перечитывает список диалогов с сервера и подтягивает устаревшие личные чаты. */
    internal suspend fun refreshDialogs() {
        val token = appContext?.let { SessionManager(it).getToken() } ?: return
        val resp = MessagingClient.send(WsMessage(type = "get_dialogs", token = token))
        if (resp.success == true) syncOutdated(resp.dialogs.orEmpty())
    }
}
