/*
 * Stand-in for the messaging server: the in-memory records (users, groups, messages, calls) and the
 * seed file they start from. Records point at User objects, so a rename changes the name everywhere.
 */
package com.example.stubserver

import com.example.messapp.ChatMessage
import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Keeps the stub server's users, groups, messages and calls as mutable objects that reference each
 * other. loadSeed fills a State from the JSON seed and drops pins and group members whose
 * usernames are unknown. It links a reply only to a message with a smaller id, and sets the next
 * message and group ids one past the largest seeded ids.
 */
class User(
    var username: String,
    val password: String,
    var displayName: String,
    var bio: String?,
    var profileColor: String?,
    val createdAt: Long,
    val badges: List<String>,
    var equippedBadge: String?,
    var showLastSeen: Boolean,
    var showBadges: Boolean,
    var lastSeen: Long?,
) {
    var avatar: ByteArray? = null
    var fcmToken: String? = null
    val blocked = HashSet<User>()
    val pins = HashSet<User>()
    /** Чаты, очищенные через clear_history: остаются в списке диалогов (значение — время очистки). */
    val kept = LinkedHashMap<User, Long>()
    val avatarUrl: String? get() = avatar?.let { "/avatars/$username.jpg" }
}

class Group(
    val id: Long,
    val name: String,
    val description: String?,
    val avatarUrl: String?,
    val creator: User,
    val members: LinkedHashSet<User>,
    val createdAt: Long,
)

/** Сообщение: [body] хранит содержимое (текст, медиа, звонок), остальное сервер заполняет при выдаче. */
class Msg(
    val id: Long,
    val from: User,
    val to: User?,
    val group: Group?,
    val timestamp: Long,
    val body: ChatMessage,
    val replyTo: Msg?,
) {
    var isRead = false
    val hiddenFor = HashSet<User>()
    val reactions = LinkedHashMap<String, LinkedHashSet<User>>()
}

class Call(val caller: User, val callee: User) {
    var answeredAt: Long? = null
}

class GroupCall(val group: Group) {
    val participants = LinkedHashSet<User>()
}

class Upload(val mime: String, val bytes: ByteArray)

@Serializable
class SeedUser(
    val username: String,
    val password: String,
    val displayName: String,
    val bio: String? = null,
    val profileColor: String? = null,
    val createdAt: Long = 0,
    val badges: List<String> = emptyList(),
    val equippedBadge: String? = null,
    val showLastSeen: Boolean = true,
    val showBadges: Boolean = true,
    val lastSeen: Long? = null,
)

@Serializable
class SeedGroup(
    val id: Long,
    val name: String,
    val description: String? = null,
    val creator: String,
    val members: List<String>,
    val createdAt: Long,
)

@Serializable
class Seed(
    val users: List<SeedUser>,
    val pins: Map<String, List<String>> = emptyMap(),
    val groups: List<SeedGroup> = emptyList(),
    val messages: List<ChatMessage> = emptyList(),
)

private val seedJson = Json { ignoreUnknownKeys = true }

/** Читает stubs/seed.json (или файл из -Dstub.seed) и строит из него начальное состояние. */
fun loadSeed(): State {
    val file = File(System.getProperty("stub.seed") ?: "stubs/seed.json")
    val seed = seedJson.decodeFromString(Seed.serializer(), file.readText())
    val st = State()
    for (u in seed.users) st.users += User(
        u.username, u.password, u.displayName, u.bio, u.profileColor, u.createdAt, u.badges,
        u.equippedBadge, u.showLastSeen, u.showBadges, u.lastSeen
    )
    for ((owner, peers) in seed.pins) st.user(owner)?.pins?.addAll(peers.mapNotNull { st.user(it) })
    for (g in seed.groups) st.groups[g.id] = Group(
        g.id, g.name, g.description, null, st.user(g.creator)!!,
        g.members.mapNotNullTo(LinkedHashSet()) { st.user(it) }, g.createdAt
    )
    for (m in seed.messages.sortedBy { it.id }) {
        val msg = Msg(
            m.id!!, st.user(m.fromUser)!!, m.toUser?.let { st.user(it) }, m.groupId?.let { st.groups[it] },
            m.timestamp, m, m.replyToId?.let { st.msgs[it] }
        )
        msg.isRead = m.isRead == true
        st.msgs[msg.id] = msg
    }
    st.nextMsgId = (st.msgs.keys.maxOrNull() ?: 0) + 1
    st.nextGroupId = (st.groups.keys.maxOrNull() ?: 0) + 1
    return st
}
