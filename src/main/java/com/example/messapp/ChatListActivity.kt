/*
 * Shows the signed-in user's dialog list, with folder tabs that filter it, and is the entry point
 * to chats, search, group creation, profile, theme, settings and logout. At startup a coroutine
 * checks the stored token, connects MessagingClient, readies ChatRepository and then loads
 * dialogs. Every refresh goes through loadDialogs: swipe-to-refresh, resume, folder tab clicks,
 * and debounced push or repository change flows all call it. Each load fills allDialogs, and
 * visibleDialogs filters that list by folderId for the adapter. Tapping a dialog, or getting a
 * created group back, opens ChatActivity with the chat's details as extras.
 */
package com.example.messapp

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.widget.TextViewCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.color.MaterialColors
import com.google.android.material.floatingactionbutton.FloatingActionButton
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch

class ChatListActivity : BaseActivity() {

    /**
     * Item ids are passed to PopupMenu.add and matched again in the click listener, so they only
     * need to be distinct within this menu.
     */
    companion object {
        // Идентификаторы пунктов меню профиля
        private const val MENU_PROFILE = 1
        private const val MENU_THEME = 2
        private const val MENU_SETTINGS = 4
        private const val MENU_LOGOUT = 5
    }

    private lateinit var recyclerView: RecyclerView
    private lateinit var folderContainer: LinearLayout
    private var dialogAdapter: DialogAdapter? = null

    /**
     * Replaced completely after each successful get_dialogs response, already merged with local
     * previews. It is the source that visibleDialogs filters.
     */
    private var allDialogs: List<DialogInfo> = emptyList()
    /**
     * Holds one of the tab keys "all", "personal", "groups" or "unread". Any other value falls
     * into the else branch of visibleDialogs and shows every dialog.
     */
    private var folderId: String = "all"

    // ActivityResultLauncher MUST be registered before onStart
    private val requestNotifPermission =
        registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { /* no-op */ }

    /** Лаунчер создания группы. */
    private val createGroupLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode != RESULT_OK) return@registerForActivityResult
            // A result with no data, or a missing or non-positive GROUP_ID (the default is -1),
            // opens nothing. A missing name becomes an empty string and is used as both the
            // username and the display name.
            val data = result.data ?: return@registerForActivityResult
            val gid = data.getLongExtra("GROUP_ID", -1L)
            if (gid <= 0L) return@registerForActivityResult
            val name = data.getStringExtra("GROUP_NAME") ?: ""
            val intent = Intent(this, ChatActivity::class.java).apply {
                putExtra("USERNAME", name)
                putExtra("DISPLAY_NAME", name)
                putExtra("GROUP_ID", gid)
                putExtra("IS_GROUP", true)
                putExtra("AVATAR_URL", data.getStringExtra("GROUP_AVATAR_URL") ?: "")
            }
            startActivity(intent)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_list)
        applyInsetsToTopBar()

        // ChatRepository is initialised before the startup coroutine and any loadDialogs call use
        // it.
        ChatRepository.init(this)

        // FAB показываем только в классическом дизайне.
        val fab = findViewById<FloatingActionButton>(R.id.fabNewChat)
        // The FAB is the only control here that launches CreateGroupActivity, so groups can be
        // created from this screen only in the classic design.
        fab.visibility = if (!SessionManager(this).isClassicDesign()) View.GONE else View.VISIBLE

        // FAB поднимаем над системной навигацией.
        ViewCompat.setOnApplyWindowInsetsListener(fab) { v, insets ->
            val navBottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
            // For example, at density 2.75, 16dp becomes 44px, and a 48px navigation bar gives a
            // bottom margin of 92px. The insets are returned unconsumed so other views still
            // receive them.
            val baseMarginPx = (16 * resources.displayMetrics.density).toInt()
            val lp = v.layoutParams as ViewGroup.MarginLayoutParams
            lp.bottomMargin = baseMarginPx + navBottom
            v.layoutParams = lp
            insets
        }

        recyclerView = findViewById(R.id.recyclerViewDialogs)
        recyclerView.layoutManager = LinearLayoutManager(this)
        folderContainer = findViewById(R.id.folderTabs)
        // The folder tabs stay hidden until the first successful dialog load shows them.
        folderContainer.visibility = View.GONE

        // Null fields get defaults before they go into extras: GROUP_ID becomes -1 for personal
        // chats, the colour becomes ProfileColorHelper.DEFAULT_COLOR_HEX, and CREATED_AT becomes 0.
        // The badges are copied into an ArrayList because putStringArrayListExtra takes only that
        // type.
        dialogAdapter = DialogAdapter { username, displayName, groupId, isGroup, avatarUrl, profileColor, bio, badges, equippedBadge, showBadges, createdAt ->
            startActivity(Intent(this, ChatActivity::class.java).apply {
                putExtra("USERNAME", username)
                putExtra("DISPLAY_NAME", displayName)
                putExtra("GROUP_ID", groupId ?: -1L)
                putExtra("IS_GROUP", isGroup)
                putExtra("AVATAR_URL", avatarUrl ?: "")
                // Передаём поля профиля собеседника для шапки чата.
                putExtra("PROFILE_COLOR", profileColor ?: ProfileColorHelper.DEFAULT_COLOR_HEX)
                putExtra("BIO", bio ?: "")
                putStringArrayListExtra("BADGES", ArrayList(badges))
                putExtra("EQUIPPED_BADGE", equippedBadge)
                putExtra("SHOW_BADGES", showBadges)
                putExtra("CREATED_AT", createdAt ?: 0L)
            })
        }
        recyclerView.adapter = dialogAdapter

        val swipeRefresh = findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        // The spinner is cleared right away, because loadDialogs only launches a coroutine and
        // returns. The indicator therefore never waits for the server's answer.
        swipeRefresh.setOnRefreshListener {
            loadDialogs(); swipeRefresh.isRefreshing = false
        }

        findViewById<View>(R.id.buttonSearch).setOnClickListener {
            startActivity(Intent(this, SearchActivity::class.java))
        }

        fab.setOnClickListener {
            createGroupLauncher.launch(Intent(this, CreateGroupActivity::class.java))
        }

        // Кнопка меню профиля в левом верхнем углу списка чатов
        findViewById<ImageButton>(R.id.buttonMenu).setOnClickListener { v ->
            showProfileMenu(v)
        }

        observePushEvents()

        // The steps run in a fixed order: token check, connect, storage readiness, permission
        // request, then load. If the connection fails, only a toast is shown and no dialogs load,
        // although the push observers started above keep collecting. If ChatRepository is not
        // ready, the failure is only logged and loading goes ahead anyway.
        lifecycleScope.launch {
            val tok = SessionManager(this@ChatListActivity).getToken()
            if (tok.isNullOrBlank()) {
                startActivity(Intent(this@ChatListActivity, LoginActivity::class.java))
                // finishAffinity also closes the activities below this one in the task, so Back
                // cannot return to the list without a session.
                finishAffinity()
                return@launch
            }
            val fcmTok = SessionManager(this@ChatListActivity).getFcmToken()
            val ok = MessagingClient.connectAndSubscribe(tok, fcmTok)
            if (!ok) {
                Toast.makeText(this@ChatListActivity, "Не удалось подключиться", Toast.LENGTH_SHORT).show()
                return@launch
            }
            val ready = ChatRepository.ensureReady(this@ChatListActivity)
            if (!ready) {
                Log.w("CHAT_READY", "ChatList: хранилище или соединение не готовы, попробуем позже")
            }

            requestNotificationPermissionIfNeeded()
            loadDialogs()
            // Разовая починка удалённых сообщений в фоне.
            lifecycleScope.launch {
                ChatRepository.repairDeletedMessagesOnce()
            }
        }
    }

    private fun requestNotificationPermissionIfNeeded() {
        // The POST_NOTIFICATIONS runtime permission exists only from API 33, so older devices are
        // never asked. The launcher ignores the user's answer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            requestNotifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    override fun onResume() {
        super.onResume()
        // The first load after a cold start comes from the onCreate coroutine once the connection
        // is up. This call only refreshes a connection that is already open.
        if (MessagingClient.isConnected()) loadDialogs()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The navigation bar icons are made dark in light mode and light in night mode, so they
        // stay visible against the bar.
        val isDark = (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightNavigationBars = !isDark
    }

    /**
     * Подписка на два источника сигналов:
     *   1. MessagingClient.incomingFlow — события о сообщениях и диалогах; debounce 500мс.
     *   2. ChatRepository.changes — локальные изменения; debounce 300мс.
     */
    @OptIn(FlowPreview::class)
    private fun observePushEvents() {
        // Only the three listed event types trigger a reload. debounce waits for 500ms of quiet,
        // so events at 0, 200 and 400ms cause a single reload at about 900ms.
        lifecycleScope.launch {
            MessagingClient.incomingFlow
                .filter { msg ->
                    msg.type == "new_message" ||
                    msg.type == "dialog_updated" ||
                    msg.type == "message_deleted"
                }
                .debounce(500)
                .collectLatest { loadDialogs() }
        }
        // Any local repository change reloads the list after 300ms of quiet. No event type is
        // filtered here.
        lifecycleScope.launch {
            ChatRepository.changes
                .debounce(300)
                .collectLatest { loadDialogs() }
        }
    }

    private fun showProfileMenu(anchor: View) {
        val popup = PopupMenu(this, anchor)
        popup.menu.add(0, MENU_PROFILE, 0, "Профиль")
        // The title offers the opposite of the theme that is currently stored.
        val themeTitle = if (SessionManager(this).isDarkTheme()) "Светлая тема" else "Тёмная тема"
        popup.menu.add(0, MENU_THEME, 1, themeTitle)
        popup.menu.add(0, MENU_SETTINGS, 2, "Настройки")
        popup.menu.add(0, MENU_LOGOUT, 3, "Выйти")
        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                MENU_PROFILE -> { startActivity(Intent(this, ProfileActivity::class.java)); true }
                MENU_THEME -> {
                    // The stored flag is flipped first, then applied app-wide. Changing the
                    // default night mode makes AppCompat recreate the running activities.
                    val newIsDark = !SessionManager(this).isDarkTheme()
                    SessionManager(this).setDarkTheme(newIsDark)
                    AppCompatDelegate.setDefaultNightMode(
                        if (newIsDark) AppCompatDelegate.MODE_NIGHT_YES else AppCompatDelegate.MODE_NIGHT_NO
                    )
                    true
                }
                MENU_SETTINGS -> { startActivity(Intent(this, SettingsActivity::class.java)); true }
                MENU_LOGOUT -> {
                    // The FCM token is unregistered before the disconnect and before the session
                    // is cleared, while both are still in place. Only after that is the login
                    // screen opened and the task closed.
                    lifecycleScope.launch {
                        MessagingClient.unregisterFcmToken()
                        MessagingClient.disconnect()
                        SessionManager(this@ChatListActivity).logout()
                        startActivity(Intent(this@ChatListActivity, LoginActivity::class.java))
                        finishAffinity()
                    }
                    true
                }
                else -> false
            }
        }
        popup.show()
    }

    private fun loadDialogs() {
        lifecycleScope.launch {
            // The token is checked again on every load, so a missing session at any refresh sends
            // the user to login.
            val token = SessionManager(this@ChatListActivity).getToken()
            if (token.isNullOrBlank()) {
                startActivity(Intent(this@ChatListActivity, LoginActivity::class.java))
                finishAffinity()
                return@launch
            }
            val req = WsMessage(type = "get_dialogs", token = token)
            val resp = MessagingClient.send(req)
            // A failed response, or one where success is null, leaves the previous list, tabs and
            // views unchanged.
            if (resp.success != true) return@launch

            // The tabs are rebuilt on every successful load, so the highlight follows the current
            // folderId.
            folderContainer.visibility = View.VISIBLE
            renderFolderTabs()
            val list = resp.dialogs ?: emptyList()
            // allDialogs keeps the version merged with local previews, while syncOutdated below
            // receives the raw server list.
            allDialogs = ChatRepository.withLocalPreviews(list)
            val visible = visibleDialogs()
            // The empty state depends on the filtered list. An empty folder therefore shows
            // textEmpty even when other folders contain dialogs.
            if (visible.isEmpty()) {
                recyclerView.visibility = View.GONE
                findViewById<TextView>(R.id.textEmpty).visibility = View.VISIBLE
            } else {
                recyclerView.visibility = View.VISIBLE
                findViewById<TextView>(R.id.textEmpty).visibility = View.GONE
            }
            dialogAdapter?.submitList(visible)
            lifecycleScope.launch {
                ChatRepository.syncOutdated(list)
            }
        }
    }

    private fun visibleDialogs(): List<DialogInfo> {
        // The "unread" folder counts only dialogs whose unreadCount is above zero.
        val byFolder = when (folderId) {
            "personal" -> allDialogs.filter { !it.isGroup }
            "groups" -> allDialogs.filter { it.isGroup }
            "unread" -> allDialogs.filter { it.unreadCount > 0 }
            else -> allDialogs
        }
        // Pinned dialogs go first, and each part keeps its order from the server. For example, [A,
        // B(pinned), C, D(pinned)] becomes [B, D, A, C].
        return byFolder.filter { it.pinned } + byFolder.filter { !it.pinned }
    }

    private fun resolveThemeColor(view: View, attrRes: Int): Int =
        MaterialColors.getColor(view, attrRes)

    private fun renderFolderTabs() {
        // Old tab views are removed first, so repeated loads never add duplicate tabs. Each new
        // tab carries its key in its tag.
        folderContainer.removeAllViews()
        val tabs = listOf("all" to "Все", "personal" to "Личные", "groups" to "Группы", "unread" to "Непрочитанные")
        // The colours are resolved from the content view, so they follow the current theme,
        // including after a night-mode switch.
        val colorTextSelected = resolveThemeColor(
            findViewById(android.R.id.content),
            com.google.android.material.R.attr.colorPrimary
        )
        val colorText = resolveThemeColor(
            findViewById(android.R.id.content),
            com.google.android.material.R.attr.colorOnSurfaceVariant
        )
        val density = resources.displayMetrics.density
        tabs.forEach { (key, label) ->
            val selected = key == folderId
            val tv = TextView(this).apply {
                tag = key
                text = label
                maxLines = 1
                includeFontPadding = false
                gravity = android.view.Gravity.CENTER
                setTextColor(if (selected) colorTextSelected else colorText)
                setPadding((8 * density).toInt(), 0, (8 * density).toInt(), 0)
                background = if (selected) {
                    ContextCompat.getDrawable(context, R.drawable.bg_folder_tab_active)
                } else {
                    null
                }

                // With WRAP_CONTENT width and weight 1, the four tabs share the row's spare width.
                // Their height is fixed at 48dp.
                layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (48 * density).toInt(), 1f)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
                setTypeface(Typeface.DEFAULT, if (selected) Typeface.BOLD else Typeface.NORMAL)

                // Автоуменьшение текста 13sp → 10sp для длинных названий вкладок.
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                    this,
                    10,
                    13,
                    1,
                    TypedValue.COMPLEX_UNIT_SP
                )
                // A click sets folderId and fetches from the server again instead of refiltering
                // allDialogs. The highlight moves only when that response succeeds; on failure the
                // old tabs and list stay on screen while folderId already holds the new key.
                setOnClickListener {
                    folderId = key
                    loadDialogs()
                }
            }
            folderContainer.addView(tv)
        }
        folderContainer.visibility = View.VISIBLE
    }

}
