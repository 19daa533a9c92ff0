/*
 * Builds a new group from a name, an optional description, an optional avatar and a set of chosen
 * members, then sends everything in one create_group request and hands the result back to the
 * calling screen. Contacts are loaded once over a fresh TcpClient at startup. Typing in the search
 * field swaps the list to server search results, and clearing it swaps back. Both lists go through
 * bindAdapter, while the selected map alone drives checkmarks, chips, counters and the create
 * button, so every change to it refreshes all of them. The avatar is scaled and JPEG-encoded off
 * the main thread, kept as a Base64 string, saved across recreation and sent unchanged.
 */
package com.example.messapp

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import coil.load

import com.google.android.material.imageview.ShapeableImageView

import java.io.ByteArrayOutputStream

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Экран создания группы: выбор аватарки, названия, описания и участников.
 * Активация кнопки создания — только при наличии названия и минимум одного участника.
 */
class CreateGroupActivity : BaseActivity() {

    /**
     * AVATAR_MAX_SIZE caps the longer side of the avatar in pixels, AVATAR_QUALITY is the JPEG
     * quality on the 0 to 100 scale, and KEY_AVATAR_BASE64 and KEY_SELECTED are the Bundle keys
     * under which the encoded avatar and the chosen members survive recreation.
     */
    companion object {
        private const val AVATAR_MAX_SIZE = 400
        private const val AVATAR_QUALITY = 85
        private const val KEY_AVATAR_BASE64 = "group_avatar_base64"
        private const val KEY_SELECTED = "group_selected"
    }

    private lateinit var editTextGroupName: EditText
    private lateinit var editTextGroupDescription: EditText
    private lateinit var editTextSearch: EditText
    private lateinit var recyclerView: RecyclerView
    private lateinit var textEmpty: TextView
    private lateinit var buttonCreate: Button
    private lateinit var selectedScroll: HorizontalScrollView
    private lateinit var selectedContainer: LinearLayout
    private lateinit var imageGroupAvatar: ShapeableImageView
    private lateinit var textSelectedCount: TextView
    private lateinit var textFooterCount: TextView

    /**
     * Replaced by a new instance on every bindAdapter call and null until the first list is shown.
     */
    private var adapter: SelectableUserAdapter? = null
    /**
     * Base64 JPEG of the chosen avatar, or null when none is chosen. While it is non-null the
     * letter placeholder is suppressed, and it is sent unchanged in create_group.
     */
    private var groupAvatarBase64: String? = null

    /** Выбранные участники. */
    private val selected = mutableMapOf<String, String>()

    /** Все контакты для списка. */
    private val contacts = mutableListOf<UserShort>()

    /** Результаты текущего поиска (если активен). */
    private var searchResults: List<UserShort> = emptyList()
    /**
     * The running search coroutine, cancelled on every keystroke before the new query is handled.
     */
    private var searchJob: Job? = null

    /**
     * Registered as a field initializer so it exists before the activity starts. A null uri means
     * the picker was dismissed, and nothing changes.
     */
    private val pickGroupAvatar: ActivityResultLauncher<String> = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { processGroupAvatar(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_group)
        applyInsetsToTopBar()

        editTextGroupName = findViewById(R.id.editTextGroupName)
        editTextGroupDescription = findViewById(R.id.editTextGroupDescription)
        editTextSearch = findViewById(R.id.editTextSearchUsers)
        recyclerView = findViewById(R.id.recyclerViewUsers)
        textEmpty = findViewById(R.id.textEmpty)
        buttonCreate = findViewById(R.id.buttonCreate)
        selectedScroll = findViewById(R.id.selectedScroll)
        selectedContainer = findViewById(R.id.selectedContainer)
        imageGroupAvatar = findViewById(R.id.imageGroupAvatar)
        textSelectedCount = findViewById(R.id.textSelectedCount)
        textFooterCount = findViewById(R.id.textFooterCount)

        // Отступ для нижнего футера по системным инсетам (навигационная панель).
        val footer = findViewById<View>(R.id.footerBar)
        // A base padding of 10dp in pixels, to which the navigation bar height is added. For
        // example, density 3.0 gives 30px, and with a 48px bar the bottom padding becomes 78px.
        val footerBasePadding = (10 * resources.displayMetrics.density).toInt()
        ViewCompat.setOnApplyWindowInsetsListener(footer) { view, insets ->
            val navBottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
            view.updatePadding(bottom = footerBasePadding + navBottom)
            // The insets are returned unconsumed so other views still receive them.
            insets
        }

        recyclerView.layoutManager = LinearLayoutManager(this)

        findViewById<ImageButton>(R.id.buttonBack).setOnClickListener { finish() }

        // One listener is shared by the card, the icon and the text, so tapping any of them opens
        // the picker filtered to image MIME types.
        val pickAvatarClick = View.OnClickListener { pickGroupAvatar.launch("image/*") }
        findViewById<View>(R.id.avatarCard).setOnClickListener(pickAvatarClick)
        findViewById<ImageButton>(R.id.buttonPickAvatar).setOnClickListener(pickAvatarClick)
        findViewById<TextView>(R.id.buttonPickAvatarText).setOnClickListener(pickAvatarClick)

        editTextGroupName.addTextChangedListener(object : TextWatcher {
            // A name change affects both the placeholder letter and whether creation is allowed.
            override fun afterTextChanged(s: Editable?) {
                updateAvatarLetter()
                updateCreateButtonState()
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        editTextSearch.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                searchJob?.cancel()
                val query = s?.toString()?.trim() ?: ""
                // An empty or whitespace-only query restores the contacts list without any network
                // call.
                if (query.isEmpty()) {
                    searchResults = emptyList()
                    showContacts()
                } else {
                    searchJob = lifecycleScope.launch { searchUsers(query) }
                }
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {}
        })

        buttonCreate.setOnClickListener { createGroup() }

        // Восстанавливаем аватарку после пересоздания Activity.
        val restored = savedInstanceState?.getString(KEY_AVATAR_BASE64)
        // A blank saved string counts as no avatar. Otherwise the preview is decoded
        // asynchronously, and the letter placeholder is drawn only in the else branch.
        if (!restored.isNullOrBlank()) {
            groupAvatarBase64 = restored
            restoreAvatarPreview(restored)
        } else {
            updateAvatarLetter()
        }
        // Chosen members come back as username, display name pairs, in the order they were picked.
        savedInstanceState?.getStringArrayList(KEY_SELECTED)?.let { saved ->
            saved.chunked(2).forEach { (username, name) -> selected[username] = name }
            renderChips()
        }
        // Sets the initial counters: with nothing selected the header shows 0 and the footer shows
        // 1 member.
        updateCreateButtonState()
        loadContacts()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The key is written only when an avatar exists, so its absence on restore means no
        // avatar.
        groupAvatarBase64?.let { outState.putString(KEY_AVATAR_BASE64, it) }
        outState.putStringArrayList(KEY_SELECTED, ArrayList(selected.flatMap { listOf(it.key, it.value) }))
    }

    /** Обрабатывает выбранное изображение — масштабирует и кодирует в Base64. */
    private fun processGroupAvatar(uri: Uri) {
        // The heavy work runs on the IO dispatcher, and the result is applied back on the main
        // thread where lifecycleScope resumes.
        lifecycleScope.launch {
            val base64 = withContext(Dispatchers.IO) { compressAvatar(uri) }
            if (base64 == null) {
                Toast.makeText(this@CreateGroupActivity, "Не удалось обработать изображение", Toast.LENGTH_SHORT).show()
                return@launch
            }
            groupAvatarBase64 = base64
            // The freshly encoded string is decoded again before it is shown. If that fails, the
            // stored string is dropped and the letter placeholder returns.
            val bitmap = withContext(Dispatchers.IO) { decodeAvatar(base64) }
            if (bitmap != null) {
                imageGroupAvatar.load(bitmap)
            } else {
                groupAvatarBase64 = null
                updateAvatarLetter()
            }
        }
    }

    /** Масштабирует изображение по URI до AVATAR_MAX_SIZE и кодирует в Base64 JPEG. */
    private fun compressAvatar(uri: Uri): String? {
        return try {
            // A null stream from the resolver yields null, which processGroupAvatar reports with a
            // toast.
            val inputStream = contentResolver.openInputStream(uri) ?: return null
            val rawBytes = inputStream.use { it.readBytes() }
            val raw = BitmapFactory.decodeByteArray(rawBytes, 0, rawBytes.size)
            if (raw == null) return null

            // Images are scaled only when either side exceeds the limit, and the aspect ratio is
            // kept. A 1200x800 image has ratio 1.5 and becomes 400x266. An 800x1200 image has
            // ratio about 0.667 and becomes 266x400. A square image goes to the else branch and
            // becomes 400x400. Smaller images are encoded at their original size.
            val scaled = if (raw.width > AVATAR_MAX_SIZE || raw.height > AVATAR_MAX_SIZE) {
                val ratio = raw.width.toFloat() / raw.height.toFloat()
                val (w, h) = if (ratio > 1f) {
                    AVATAR_MAX_SIZE to (AVATAR_MAX_SIZE / ratio).toInt()
                } else {
                    (AVATAR_MAX_SIZE * ratio).toInt() to AVATAR_MAX_SIZE
                }
                Bitmap.createScaledBitmap(raw, w, h, true)
            } else raw

            val stream = ByteArrayOutputStream()
            scaled.compress(Bitmap.CompressFormat.JPEG, AVATAR_QUALITY, stream)
            val bytes = stream.toByteArray()
            stream.close()
            // NO_WRAP produces a single line with no line breaks, which is the form stored and
            // sent.
            Base64.encodeToString(bytes, Base64.NO_WRAP)
        } catch (_: Exception) {
            null
        }
    }

    /** Декодирует Base64-строку обратно в Bitmap. */
    fun decodeAvatar(base64: String): Bitmap? {
        return try {
            // DEFAULT decoding accepts the NO_WRAP output of compressAvatar. Malformed Base64
            // throws IllegalArgumentException, which is caught below. Bytes that are not an image
            // make decodeByteArray return null.
            val bytes = Base64.decode(base64, Base64.DEFAULT)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } catch (_: Exception) {
            null
        }
    }

    /** Восстанавливает предпросмотр аватарки из Base64 (после пересоздания экрана). */
    private fun restoreAvatarPreview(base64: String) {
        // Uses the same decode-and-fall-back path as a freshly picked image.
        lifecycleScope.launch {
            val bitmap = withContext(Dispatchers.IO) { decodeAvatar(base64) }
            if (bitmap != null) {
                imageGroupAvatar.load(bitmap)
            } else {
                groupAvatarBase64 = null
                updateAvatarLetter()
            }
        }
    }

    /** Обновляет аватарку если пользователь не выбрал картинку — заглушка с первой буквой. */
    private fun updateAvatarLetter() {
        // A chosen avatar always takes priority over the letter placeholder.
        if (groupAvatarBase64 != null) return
        // An empty name falls back to a fixed one-letter string, so the placeholder never renders
        // blank.
        val name = editTextGroupName.text.toString().trim().ifBlank { "Г" }
        AvatarHelper.setLetterAvatar(imageGroupAvatar, "group_preview", name)
    }

    private fun loadContacts() {
        lifecycleScope.launch {
            val token = SessionManager(this@CreateGroupActivity).getToken()
            // Without a token the screen closes before any network work.
            if (token.isNullOrBlank()) {
                Toast.makeText(this@CreateGroupActivity, "Сессия истекла", Toast.LENGTH_SHORT).show()
                finish()
                return@launch
            }
            // Each request opens its own connection, and the finally block closes it on every
            // path, including failures.
            val tcp = TcpClient()
            try {
                val connected = tcp.connect()
                if (connected) {
                    val response = tcp.send(WsMessage(type = "get_dialogs", token = token))
                    val myUsername = SessionManager(this@CreateGroupActivity).getUsername()
                    // The list is cleared before refilling so a repeated load never duplicates
                    // entries.
                    contacts.clear()
                    // Only non-group dialogs with someone other than the current user become
                    // contacts. A null dialogs field leaves the list empty, which shows the
                    // empty-state text.
                    response.dialogs?.filter { !it.isGroup }?.forEach { dialog ->
                        if (dialog.username != myUsername) {
                            contacts.add(UserShort(dialog.username, dialog.displayName, dialog.avatarUrl))
                        }
                    }
                    // A search typed meanwhile keeps its results on screen.
                    if (editTextSearch.text.isBlank()) showContacts()
                } else {
                    Toast.makeText(this@CreateGroupActivity, "Сервер недоступен", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                Toast.makeText(this@CreateGroupActivity, "Ошибка: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
            } finally {
                tcp.close()
            }
        }
    }

    /**
     * Runs inside searchJob on the main dispatcher and suspends in connect and send, so UI calls
     * here are made on the main thread.
     */
    private suspend fun searchUsers(query: String) {
        val tcp = TcpClient()
        try {
            // A failed connection or a missing token ends the search silently and leaves the
            // previous list on screen.
            if (!tcp.connect()) return
            val token = SessionManager(this).getToken() ?: return
            val response = tcp.send(WsMessage(type = "search_users", query = query, token = token))
            // A null users field counts as no matches and shows the "nothing found" text.
            searchResults = response.users ?: emptyList()
            showSearchResults()
        } catch (e: CancellationException) {
            // A newer keystroke cancelled this search; that is no error.
            throw e
        } catch (e: Exception) {
            Toast.makeText(this, "Ошибка поиска: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
        } finally {
            tcp.close()
        }
    }

    private fun showContacts() {
        if (contacts.isEmpty()) {
            recyclerView.visibility = View.GONE
            textEmpty.visibility = View.VISIBLE
            textEmpty.text = "У вас пока нет контактов.\nНайдите пользователя через поиск."
        } else {
            recyclerView.visibility = View.VISIBLE
            textEmpty.visibility = View.GONE
        }
        // The adapter is rebound even for an empty list, so it no longer holds rows from the
        // previous list.
        bindAdapter(contacts)
    }

    private fun showSearchResults() {
        if (searchResults.isEmpty()) {
            recyclerView.visibility = View.GONE
            textEmpty.visibility = View.VISIBLE
            textEmpty.text = "Ничего не найдено"
        } else {
            recyclerView.visibility = View.VISIBLE
            textEmpty.visibility = View.GONE
        }
        bindAdapter(searchResults)
    }

    /**
     * Each list gets a fresh adapter, but selection lives in the selected map. Because of that,
     * checkmarks persist when switching between contacts and search results.
     */
    private fun bindAdapter(list: List<UserShort>) {
        adapter = SelectableUserAdapter(
            items = list,
            isSelected = { username -> selected.containsKey(username) },
            onToggle = { username ->
                if (selected.containsKey(username)) {
                    selected.remove(username)
                } else {
                    // A tapped user is looked up in the shown list, then in contacts, then in
                    // search results. The display name stored here is what the chip shows. If no
                    // entry matches, the tap adds nothing.
                    val user = list.firstOrNull { it.username == username }
                        ?: contacts.firstOrNull { it.username == username }
                        ?: searchResults.firstOrNull { it.username == username }
                    user?.let { selected[it.username] = it.displayName }
                }
                adapter?.notifyDataSetChanged()
                renderChips()
                updateCreateButtonState()
            }
        )
        recyclerView.adapter = adapter
    }

    /** Отрисовывает чипы выбранных участников в горизонтальном скролле. */
    private fun renderChips() {
        // Chips are rebuilt from scratch each time. mutableMapOf keeps insertion order, so chips
        // appear in the order users were picked.
        selectedContainer.removeAllViews()
        if (selected.isEmpty()) {
            selectedScroll.visibility = View.GONE
            return
        }
        selectedScroll.visibility = View.VISIBLE
        val inflater = LayoutInflater.from(this)
        selected.forEach { (username, displayName) ->
            val chip = inflater.inflate(R.layout.item_selected_chip, selectedContainer, false)
            chip.findViewById<TextView>(R.id.textChipLabel).text = displayName
            // Removing a user from a chip goes through the same three refreshes as toggling that
            // user in the list.
            chip.findViewById<ImageButton>(R.id.buttonChipRemove).setOnClickListener {
                selected.remove(username)
                adapter?.notifyDataSetChanged()
                renderChips()
                updateCreateButtonState()
            }
            selectedContainer.addView(chip)
        }
    }

    private fun updateCreateButtonState() {
        // A name made only of whitespace counts as missing.
        val hasName = editTextGroupName.text.toString().trim().isNotEmpty()
        val count = selected.size
        // В шапке — число выбранных, снизу — выбранные + 1.
        textSelectedCount.text = "$count выбрано"
        // With 3 selected, the header reads "3 выбрано" and the footer reads "4 участника".
        textFooterCount.text = membersLabel(count + 1)
        // The button is enabled only under the same two conditions that createGroup checks before
        // sending.
        buttonCreate.isEnabled = hasName && count > 0
    }

    /** Возвращает число и правильное склонение слова «участник» по нему. */
    private fun membersLabel(count: Int): String {
        // Picks the Russian plural form. Checking 11..14 first matters: 11 gives "участников", not
        // "участник". Further examples: 1 gives "участник", 3 gives "участника", 5 gives
        // "участников", 21 gives "участник", and 112 gives "участников".
        val word = when {
            count % 100 in 11..14 -> "участников"
            count % 10 == 1 -> "участник"
            count % 10 in 2..4 -> "участника"
            else -> "участников"
        }
        return "$count $word"
    }

    private fun createGroup() {
        val name = editTextGroupName.text.toString().trim()
        if (name.isEmpty()) {
            Toast.makeText(this, "Введите название группы", Toast.LENGTH_SHORT).show()
            return
        }
        if (selected.isEmpty()) {
            Toast.makeText(this, "Выберите хотя бы одного участника", Toast.LENGTH_SHORT).show()
            return
        }
        // The member usernames are copied before launching, so selection changes after tapping do
        // not alter the request.
        val memberUsernames = selected.keys.toList()
        // A blank description is sent as null.
        val description = editTextGroupDescription.text.toString().trim().ifEmpty { null }

        // Disabled while the request is in flight so a second tap cannot send a duplicate. Every
        // failure path re-enables it through updateCreateButtonState.
        buttonCreate.isEnabled = false

        lifecycleScope.launch {
            val token = SessionManager(this@CreateGroupActivity).getToken()
            if (token.isNullOrBlank()) {
                Toast.makeText(this@CreateGroupActivity, "Сессия истекла", Toast.LENGTH_SHORT).show()
                finish()
                return@launch
            }
            val tcp = TcpClient()
            try {
                val connected = tcp.connect()
                if (!connected) {
                    Toast.makeText(this@CreateGroupActivity, "Сервер недоступен", Toast.LENGTH_SHORT).show()
                    updateCreateButtonState()
                    return@launch
                }
                val response = tcp.send(
                    WsMessage(
                        type = "create_group",
                        token = token,
                        groupName = name,
                        groupDescription = description,
                        groupAvatarBase64 = groupAvatarBase64,
                        groupMembers = memberUsernames
                    )
                )
                // Only an explicit true counts as success; null or false shows the server message
                // or a fallback text.
                if (response.success == true) {
                    Toast.makeText(this@CreateGroupActivity, "Группа создана", Toast.LENGTH_SHORT).show()
                    val result = Intent().apply {
                        // Missing fields get defaults: -1L for the id, the typed name for the
                        // name, and an empty string for the avatar URL.
                        putExtra("GROUP_ID", response.groupId ?: -1L)
                        putExtra("GROUP_NAME", response.groupName ?: name)
                        putExtra("GROUP_AVATAR_URL", response.groupAvatarUrl ?: "")
                    }
                    setResult(Activity.RESULT_OK, result)
                    finish()
                } else {
                    Toast.makeText(this@CreateGroupActivity, response.message ?: "Не удалось создать", Toast.LENGTH_SHORT).show()
                    updateCreateButtonState()
                }
            } catch (e: Exception) {
                Toast.makeText(this@CreateGroupActivity, "Ошибка: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
                updateCreateButtonState()
            } finally {
                tcp.close()
            }
        }
    }
}
