/*
 * Stand-in for the messaging server: the whole server state and every request of the wire protocol.
 * handle() runs under StubServer's lock, queues the reply on the asking connection and the pushes on
 * the subscribed connections of the users concerned, and returns the connections to flush.
 */
package com.example.stubserver

import com.example.messapp.ChatMessage
import com.example.messapp.DialogInfo
import com.example.messapp.MessageReaction
import com.example.messapp.UserShort
import com.example.messapp.WsMessage
import java.util.Base64
import java.util.UUID

class State {
    val users = ArrayList<User>()
    val groups = LinkedHashMap<Long, Group>()
    val msgs = LinkedHashMap<Long, Msg>()
    val tokens = HashMap<String, User>()
    val uploads = HashMap<String, Upload>()
    val conns = LinkedHashSet<Conn>()
    val calls = HashMap<String, Call>()
    val groupCalls = HashMap<String, GroupCall>()
    var nextMsgId = 1L
    var nextGroupId = 1L
    private val touched = LinkedHashSet<Conn>()

    fun user(name: String?): User? = name?.trim()?.lowercase()?.let { n -> users.find { it.username == n } }

    fun online(u: User) = conns.any { it.user === u && !it.background }

    /** Файл для HTTPS: /avatars/<username>.jpg или /static/uploads/<имя>. */
    fun file(path: String): Upload? = when {
        path.startsWith("/avatars/") && path.endsWith(".jpg") ->
            users.find { it.username == path.removePrefix("/avatars/").removeSuffix(".jpg") }?.avatar
                ?.let { Upload("image/jpeg", it) }
        path.startsWith("/static/uploads/") -> uploads[path.removePrefix("/static/uploads/")]
        else -> null
    }

    fun handle(c: Conn, r: WsMessage?): List<Conn> {
        touched.clear()
        val reply = if (r == null) fail("Неверный запрос") else try {
            dispatch(c, r)
        } catch (e: Exception) {
            fail("Ошибка сервера: ${e.message}")
        }
        c.enqueue(reply)
        touched += c
        return touched.toList()
    }

    /** Соединение закрыто: если пользователь этим ушёл из сети, запоминаем lastSeen. */
    fun drop(c: Conn) {
        val u = c.user
        val wasOnline = u != null && online(u)
        conns.remove(c)
        if (u != null && wasOnline && !online(u)) u.lastSeen = System.currentTimeMillis()
    }

    private fun push(u: User, m: WsMessage) {
        for (c in conns) if (c.user === u) {
            c.enqueue(m)
            touched += c
        }
    }

    private fun ok() = WsMessage(type = "response", success = true)
    private fun fail(message: String) = WsMessage(type = "response", success = false, message = message)

    private fun dispatch(c: Conn, r: WsMessage): WsMessage {
        if (r.type == "login") return login(r)
        val me = r.token?.let { tokens[it] } ?: return fail("Сессия истекла")
        return when (r.type) {
            "subscribe" -> {
                c.user = me
                c.background = false
                ok()
            }
            "validate_token" -> profile(me).copy(token = r.token)
            "register_fcm_token" -> ok().also { me.fcmToken = r.fcmToken }
            "unregister_fcm_token" -> ok().also { me.fcmToken = null }
            "app_foreground", "app_background" -> {
                val wasOnline = online(me)
                for (x in conns) if (x.user === me) x.background = r.type == "app_background"
                if (wasOnline && !online(me)) me.lastSeen = System.currentTimeMillis()
                ok()
            }
            "update_display_name" -> {
                val name = r.displayName?.trim().orEmpty()
                if (name.length !in 1..50) return fail("Имя: от 1 до 50 символов")
                me.displayName = name
                ok().copy(displayName = name)
            }
            "update_username" -> {
                val name = r.username?.trim().orEmpty()
                if (!USERNAME.matches(name)) return fail("Логин: латиница, цифры и _, от 4 до 50 символов")
                if (users.any { it !== me && it.username == name }) return fail("Логин уже занят")
                me.username = name
                ok().copy(username = name, avatarUrl = me.avatarUrl)
            }
            "update_profile_color" -> {
                me.profileColor = r.profileColor?.takeIf { it.isNotBlank() }
                ok().copy(profileColor = me.profileColor)
            }
            "update_bio" -> {
                val bio = r.bio?.trim().orEmpty()
                if (bio.length > 200) return fail("О себе не длиннее 200 символов")
                me.bio = bio
                ok().copy(bio = bio)
            }
            "set_equipped_badge" -> {
                val badge = r.badge?.takeIf { it.isNotBlank() }
                if (badge != null && badge !in me.badges) return fail("Нет такого бейджа")
                me.equippedBadge = badge
                ok().copy(equippedBadge = badge)
            }
            "update_show_last_seen" -> {
                r.showLastSeen?.let { me.showLastSeen = it }
                ok().copy(showLastSeen = me.showLastSeen)
            }
            "update_show_badges" -> {
                r.showBadges?.let { me.showBadges = it }
                ok().copy(showBadges = me.showBadges)
            }
            "upload_avatar" -> {
                me.avatar = decode(r.avatarBase64) ?: return fail("Нет изображения")
                ok().copy(avatarUrl = me.avatarUrl)
            }
            "search_users" -> {
                val q = r.query?.trim().orEmpty()
                val found = if (q.isEmpty()) emptyList() else users.filter {
                    it !== me && (it.username.contains(q, true) || it.displayName.contains(q, true))
                }
                ok().copy(users = found.map { UserShort(it.username, it.displayName, it.avatarUrl) })
            }
            "get_user_status" -> {
                val u = user(r.username) ?: return fail("Пользователь не найден")
                ok().copy(
                    username = u.username, online = online(u), lastSeen = u.lastSeen.takeIf { u.showLastSeen },
                    blocked = me in u.blocked, blockedByMe = u in me.blocked
                )
            }
            "get_dialogs" -> ok().copy(dialogs = dialogs(me))
            "get_messages" -> messages(me, r)
            "send_message" -> {
                val text = r.text
                if (text.isNullOrBlank()) return fail("Пустое сообщение")
                post(me, r, ChatMessage(text = text))
            }
            "send_album" -> {
                val images = r.imagesBase64.orEmpty().map { decode(it) ?: return fail("Повреждённое изображение") }
                if (images.isEmpty()) return fail("Нет изображений")
                val urls = images.map { store(it, "jpg", "image/jpeg") }
                post(me, r, ChatMessage(text = r.text.orEmpty(), imageUrls = urls, albumId = UUID.randomUUID().toString()))
            }
            "send_file" -> {
                val bytes = decode(r.fileBase64) ?: return fail("Нет файла")
                val name = r.fileName?.takeIf { it.isNotBlank() } ?: "file"
                val ext = name.substringAfterLast('.', "").lowercase().takeIf { EXT.matches(it) } ?: "bin"
                val mime = r.fileMime?.takeIf { it.isNotBlank() } ?: "application/octet-stream"
                post(me, r, ChatMessage(
                    text = r.text.orEmpty(), fileUrl = store(bytes, ext, mime), fileName = name, fileMime = mime,
                    fileSize = r.fileSize ?: bytes.size.toLong()
                ))
            }
            "mark_read" -> {
                val read = r.messageIds.orEmpty().mapNotNull { msgs[it] }
                    .filter { it.group == null && it.to === me && !it.isRead }
                read.forEach { it.isRead = true }
                for ((sender, ms) in read.groupBy { it.from }) {
                    push(sender, WsMessage(type = "messages_read", messageIds = ms.map { it.id }))
                }
                ok().copy(messageIds = read.map { it.id })
            }
            "set_reaction" -> {
                val m = r.id?.let { msgs[it] }?.takeIf { visible(it, me) } ?: return fail("Сообщение не найдено")
                val emoji = r.emoji?.takeIf { it.isNotBlank() } ?: return fail("Нет реакции")
                val set = m.reactions.getOrPut(emoji) { LinkedHashSet() }
                if (!set.remove(me)) set.add(me)
                if (set.isEmpty()) m.reactions.remove(emoji)
                val list = reactions(m)
                for (u in sides(m, me)) push(u, WsMessage(type = "message_reaction", id = m.id, reactions = list, groupId = m.group?.id))
                ok().copy(id = m.id, reactions = list)
            }
            "delete_message" -> {
                val m = r.id?.let { msgs[it] }?.takeIf { visible(it, me) } ?: return fail("Сообщение не найдено")
                if (r.deleteForAll == true) {
                    val g = m.group
                    if (m.from !== me && m.to !== me && g?.creator !== me) return fail("Нельзя удалить чужое сообщение")
                    msgs.remove(m.id)
                    for (u in sides(m, me)) push(u, WsMessage(type = "message_deleted", id = m.id, groupId = g?.id))
                } else {
                    m.hiddenFor += me
                }
                ok().copy(id = m.id)
            }
            "clear_history", "delete_chat" -> {
                val peer = user(r.toUser) ?: return fail("Пользователь не найден")
                chat(me, peer).forEach { it.hiddenFor += me }
                if (r.type == "clear_history") me.kept[peer] = System.currentTimeMillis() else me.kept.remove(peer)
                ok()
            }
            "block_user", "unblock_user" -> {
                val peer = user(r.toUser)?.takeIf { it !== me } ?: return fail("Пользователь не найден")
                if (r.type == "block_user") me.blocked += peer else me.blocked -= peer
                ok().copy(blockedByMe = peer in me.blocked)
            }
            "create_group" -> createGroup(me, r)
            "get_group_info" -> {
                val g = r.groupId?.let { groups[it] }?.takeIf { me in it.members } ?: return fail("Нет доступа к группе")
                ok().copy(
                    groupId = g.id, groupName = g.name, groupDescription = g.description, groupAvatarUrl = g.avatarUrl,
                    groupCreator = g.creator.username, groupMembers = g.members.map { it.username },
                    groupMembersFull = g.members.map { UserShort(it.username, it.displayName, it.avatarUrl) },
                    createdAt = g.createdAt
                )
            }
            "remove_group_member" -> {
                val g = r.groupId?.let { groups[it] }?.takeIf { me in it.members } ?: return fail("Нет доступа к группе")
                if (g.creator !== me) return fail("Только создатель может удалять участников")
                val u = user(r.username)?.takeIf { it in g.members } ?: return fail("Пользователь не в группе")
                if (u === g.creator) return fail("Нельзя удалить создателя группы")
                g.members -= u
                push(u, WsMessage(type = "dialog_updated"))
                ok().copy(groupId = g.id)
            }
            "call_offer", "call_answer", "call_decline", "call_end" -> call(me, r)
            "group_call_invite", "group_call_join", "group_call_signal", "group_call_leave", "group_call_end" -> groupCall(me, r)
            else -> fail("Неизвестный запрос")
        }
    }

    private fun login(r: WsMessage): WsMessage {
        if (r.username.isNullOrBlank() || r.password.isNullOrBlank()) return fail("Введите логин и пароль")
        val u = user(r.username)?.takeIf { it.password == r.password } ?: return fail("Неверный логин или пароль")
        val token = UUID.randomUUID().toString()
        tokens[token] = u
        return profile(u).copy(token = token)
    }

    private fun profile(u: User) = ok().copy(
        username = u.username, displayName = u.displayName, bio = u.bio, profileColor = u.profileColor,
        createdAt = u.createdAt, badges = u.badges, equippedBadge = u.equippedBadge,
        showLastSeen = u.showLastSeen, showBadges = u.showBadges, avatarUrl = u.avatarUrl
    )

    // ---- messages ----

    private fun visible(m: Msg, me: User) =
        me !in m.hiddenFor && (m.group?.let { me in it.members } ?: (m.from === me || m.to === me))

    /** Личная переписка me с peer, видимая me, по возрастанию id. */
    private fun chat(me: User, peer: User) = msgs.values.filter {
        it.group == null && me !in it.hiddenFor &&
            ((it.from === me && it.to === peer) || (it.from === peer && it.to === me))
    }

    /** Другая сторона (стороны) сообщения — кому идут пуши о нём. */
    private fun sides(m: Msg, me: User): List<User> =
        (m.group?.members?.toList() ?: listOfNotNull(m.from, m.to)).filter { it !== me }

    private fun reactions(m: Msg) = m.reactions.map { (e, us) -> MessageReaction(e, us.size, us.map { it.username }) }

    private fun out(m: Msg): ChatMessage {
        val f = m.from
        val q = m.replyTo
        return m.body.copy(
            id = m.id, fromUser = f.username, toUser = m.to?.username, groupId = m.group?.id, timestamp = m.timestamp,
            replyToId = q?.id, replyToText = q?.let { it.body.text.ifBlank { preview(it, it.from) } },
            replyToUser = q?.from?.username, replyToDisplayName = q?.from?.displayName,
            replyToImageUrl = q?.let { it.body.imageUrl ?: it.body.imageUrls?.firstOrNull() },
            fromUserBadges = if (f.showBadges) f.badges else emptyList(),
            fromUserEquippedBadge = f.equippedBadge?.takeIf { f.showBadges },
            isRead = if (m.group == null) m.isRead else null,
            reactions = reactions(m)
        )
    }

    private fun preview(m: Msg, viewer: User): String {
        val b = m.body
        val urls = b.imageUrls.orEmpty()
        return when {
            b.kind == "call" -> "📞 " + callLabel(m.from === viewer, b.callStatus, b.callDuration)
            !b.fileUrl.isNullOrBlank() -> "📎 ${b.fileName ?: "Файл"}"
            urls.size > 1 -> "📷 Альбом · ${urls.size}"
            urls.isNotEmpty() || !b.imageUrl.isNullOrBlank() -> "📷 Фото"
            else -> b.text
        }
    }

    private fun callLabel(outgoing: Boolean, status: String?, seconds: Int?) = when (status) {
        "answered" -> (if (outgoing) "Исходящий звонок" else "Входящий звонок") +
            (seconds?.coerceAtLeast(0)?.let { " · %d:%02d".format(it / 60, it % 60) } ?: "")
        "missed" -> if (outgoing) "Без ответа" else "Пропущенный звонок"
        "declined" -> "Отклонённый звонок"
        else -> if (outgoing) "Отменённый звонок" else "Пропущенный звонок"
    }

    private fun dialogs(me: User): List<DialogInfo> {
        val last = LinkedHashMap<User, Msg>()
        for (m in msgs.values) {
            if (m.group != null || me in m.hiddenFor) continue
            last[if (m.from === me) m.to ?: continue else if (m.to === me) m.from else continue] = m
        }
        val list = ArrayList<DialogInfo>()
        for (peer in last.keys + me.kept.keys) {
            val m = last[peer]
            list += DialogInfo(
                username = peer.username, displayName = peer.displayName,
                lastMessage = m?.let { preview(it, me) } ?: "", lastTimestamp = m?.timestamp ?: me.kept.getValue(peer),
                avatarUrl = peer.avatarUrl, profileColor = peer.profileColor, bio = peer.bio,
                badges = if (peer.showBadges) peer.badges else emptyList(),
                equippedBadge = peer.equippedBadge?.takeIf { peer.showBadges }, showBadges = peer.showBadges,
                createdAt = peer.createdAt, online = peer.showLastSeen && online(peer), pinned = peer in me.pins,
                unreadCount = msgs.values.count { it.from === peer && it.to === me && !it.isRead && me !in it.hiddenFor }
            )
        }
        for (g in groups.values) {
            if (me !in g.members) continue
            val m = msgs.values.lastOrNull { it.group === g && me !in it.hiddenFor }
            list += DialogInfo(
                username = g.name, displayName = g.name, lastMessage = m?.let { preview(it, me) } ?: "Группа создана",
                lastTimestamp = m?.timestamp ?: g.createdAt, groupId = g.id, isGroup = true, avatarUrl = g.avatarUrl,
                createdAt = g.createdAt
            )
        }
        return list.sortedByDescending { it.lastTimestamp }
    }

    private fun messages(me: User, r: WsMessage): WsMessage {
        val all = if (r.groupId != null) {
            val g = groups[r.groupId]?.takeIf { me in it.members } ?: return fail("Нет доступа к группе")
            msgs.values.filter { it.group === g && me !in it.hiddenFor }
        } else {
            chat(me, user(r.toUser) ?: return fail("Пользователь не найден"))
        }
        val after = all.filter { it.id > (r.afterId ?: 0L) }
        return ok().copy(messages = after.take(MAX_PAGE).map { out(it) }, hasMore = after.size > MAX_PAGE)
    }

    private fun blockError(me: User, peer: User) = when {
        peer in me.blocked -> "Вы заблокировали пользователя"
        me in peer.blocked -> "Пользователь ограничил сообщения"
        else -> null
    }

    private fun add(from: User, to: User?, group: Group?, body: ChatMessage, replyTo: Msg? = null): Msg {
        val ts = maxOf(System.currentTimeMillis(), (msgs.values.lastOrNull()?.timestamp ?: 0L) + 1)
        return Msg(nextMsgId++, from, to, group, ts, body, replyTo).also { msgs[it.id] = it }
    }

    /** Общая часть send_message / send_album / send_file: проверки, запись и пуш new_message. */
    private fun post(me: User, r: WsMessage, body: ChatMessage): WsMessage {
        val g = r.groupId?.let { id -> groups[id]?.takeIf { me in it.members } ?: return fail("Нет доступа к группе") }
        val to = if (g != null) null else user(r.toUser) ?: return fail("Пользователь не найден")
        if (to != null) blockError(me, to)?.let { return fail(it) }
        val m = add(me, to, g, body, r.replyToId?.let { msgs[it] }?.takeIf { visible(it, me) })
        val chatMessage = out(m)
        for (u in sides(m, me)) push(u, WsMessage(type = "new_message", chatMessage = chatMessage))
        return ok().copy(chatMessage = chatMessage)
    }

    private fun store(bytes: ByteArray, ext: String, mime: String): String {
        val name = UUID.randomUUID().toString().replace("-", "") + "." + ext
        uploads[name] = Upload(mime, bytes)
        return "/static/uploads/$name"
    }

    private fun decode(b64: String?): ByteArray? = b64?.takeIf { it.isNotBlank() }?.let {
        runCatching { Base64.getMimeDecoder().decode(it.substringAfter("base64,")) }.getOrNull()
    }

    // ---- groups ----

    private fun createGroup(me: User, r: WsMessage): WsMessage {
        val name = r.groupName?.trim().orEmpty()
        if (name.isEmpty()) return fail("Введите название группы")
        val avatar = decode(r.groupAvatarBase64)?.let { store(it, "jpg", "image/jpeg") }
        val members = linkedSetOf(me).apply { r.groupMembers.orEmpty().mapNotNullTo(this) { user(it) } }
        val g = Group(nextGroupId++, name, r.groupDescription?.trim(), avatar, me, members, System.currentTimeMillis())
        groups[g.id] = g
        for (u in members) if (u !== me) push(u, WsMessage(type = "dialog_updated"))
        return ok().copy(groupId = g.id, groupName = g.name, groupAvatarUrl = g.avatarUrl)
    }

    // ---- calls ----

    private fun call(me: User, r: WsMessage): WsMessage {
        val id = r.callId?.takeIf { it.isNotBlank() } ?: return fail("Нет идентификатора звонка")
        if (r.type == "call_offer") {
            val peer = user(r.toUser)?.takeIf { it !== me } ?: return fail("Пользователь не найден")
            blockError(me, peer)?.let { return fail(it) }
            calls[id] = Call(me, peer)
            push(peer, WsMessage(
                type = "call_incoming", callId = id, fromUser = me.username, displayName = me.displayName,
                sdp = r.sdp, sdpType = "offer"
            ))
            return ok()
        }
        val call = calls[id]?.takeIf { me === it.caller || me === it.callee } ?: return fail("Звонок не найден")
        val other = if (me === call.caller) call.callee else call.caller
        when (r.type) {
            "call_answer" -> {
                call.answeredAt = System.currentTimeMillis()
                push(other, WsMessage(type = "call_answer", callId = id, fromUser = me.username, sdp = r.sdp, sdpType = "answer"))
            }
            "call_decline" -> {
                calls.remove(id)
                push(other, WsMessage(type = "call_declined", callId = id, fromUser = me.username, reason = r.reason ?: "declined"))
                callLog(call, "declined", null)
            }
            else -> {
                calls.remove(id)
                val answered = call.answeredAt
                push(other, WsMessage(type = if (answered != null) "call_ended" else "call_cancelled", callId = id, fromUser = me.username))
                if (answered != null) {
                    callLog(call, "answered", ((System.currentTimeMillis() - answered) / 1000).toInt())
                } else {
                    callLog(call, "missed", null)
                }
            }
        }
        return ok()
    }

    private fun callLog(call: Call, status: String, seconds: Int?) {
        val m = add(call.caller, call.callee, null, ChatMessage(kind = "call", callStatus = status, callDuration = seconds))
        push(call.callee, WsMessage(type = "new_message", chatMessage = out(m)))
        push(call.caller, WsMessage(type = "dialog_updated"))
    }

    private fun groupCall(me: User, r: WsMessage): WsMessage {
        val id = r.callId?.takeIf { it.isNotBlank() } ?: return fail("Нет идентификатора звонка")
        if (r.type == "group_call_invite") {
            val g = r.groupId?.let { groups[it] }?.takeIf { me in it.members } ?: return fail("Нет доступа к группе")
            groupCalls[id] = GroupCall(g).apply { participants += me }
            for (u in g.members) if (u !== me) push(u, WsMessage(
                type = "group_call_invite", callId = id, groupId = g.id, groupName = g.name,
                fromUser = me.username, displayName = me.displayName
            ))
            return ok()
        }
        val gc = groupCalls[id]
        if (gc == null || me !in gc.group.members) {
            return if (r.type == "group_call_leave" || r.type == "group_call_end") ok() else fail("Звонок завершён")
        }
        val g = gc.group
        when (r.type) {
            "group_call_join" -> {
                val before = gc.participants.filter { it !== me }
                gc.participants += me
                for (u in before) push(u, WsMessage(
                    type = "group_call_join", callId = id, groupId = g.id, fromUser = me.username, displayName = me.displayName
                ))
                return ok().copy(groupMembers = before.map { it.username })
            }
            "group_call_signal" -> {
                val target = user(r.target)?.takeIf { it in g.members } ?: return fail("Пользователь не найден")
                push(target, WsMessage(
                    type = "group_call_signal", callId = id, groupId = g.id, fromUser = me.username,
                    target = target.username, kind = r.kind, payload = r.payload
                ))
            }
            "group_call_leave" -> {
                gc.participants -= me
                val notify = LinkedHashSet(gc.participants)
                user(r.target)?.takeIf { it !== me }?.let { notify += it }
                for (u in notify) push(u, WsMessage(type = "group_call_leave", callId = id, groupId = g.id, fromUser = me.username))
                if (gc.participants.isEmpty()) {
                    groupCalls.remove(id)
                    for (u in g.members) push(u, WsMessage(type = "group_call_end", callId = id, groupId = g.id))
                }
            }
            else -> {
                groupCalls.remove(id)
                for (u in g.members) if (u !== me) push(u, WsMessage(type = "group_call_end", callId = id, groupId = g.id))
            }
        }
        return ok()
    }

    private companion object {
        const val MAX_PAGE = 1000
        val USERNAME = Regex("^[a-z0-9_]{4,50}$")
        val EXT = Regex("[a-z0-9]{1,8}")
    }
}
