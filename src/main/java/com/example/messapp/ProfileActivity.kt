/*
 * Lets the signed-in user edit their profile: login, display name, bio, profile colour, equipped
 * badge and avatar. onCreate copies the last-saved values from SessionManager into the current*
 * fields, fills the editors, and wires listeners that keep the live preview and the Save button in
 * step with edits. A colour choice flows from the swatch grid through selectedColor into
 * updateColorPreview, which repaints the header and top bar. Saving sends one MessagingClient
 * request per changed field in a fixed order and moves the session and the current* baselines
 * forward after each success. Avatar uploads take a separate path that starts from the image
 * picker.
 */
package com.example.messapp

import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.GridLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.ImageRequest
import com.google.android.material.imageview.ShapeableImageView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds two kinds of state. The current* fields and savedBadge mirror what the server last
 * accepted, while the editors, selectedColor and pendingBadge hold unsaved edits. Every change
 * check compares the two.
 */
class ProfileActivity : BaseActivity() {

    private lateinit var topBar: View
    private lateinit var headerGradient: View
    private lateinit var titleText: TextView
    private lateinit var buttonBack: ImageButton
    private lateinit var editTextUsername: EditText
    private lateinit var editTextDisplayName: EditText
    private lateinit var editTextBio: EditText
    private lateinit var buttonSave: Button
    private lateinit var imageAvatar: ShapeableImageView
    private lateinit var colorGrid: GridLayout
    private lateinit var textDisplayNamePreview: TextView
    private lateinit var textUsernamePreview: TextView

    private lateinit var badgeContainer: LinearLayout
    private lateinit var textBadgesCount: TextView
    private lateinit var textBadgesHint: TextView

    private lateinit var profileColorValue: TextView
    private lateinit var textRegisteredAt: TextView
    private lateinit var recyclerViewBadges: RecyclerView
    private lateinit var textNoBadges: TextView

    /**
     * Last-saved baselines. updateSaveButtonState and saveProfile treat any difference from these
     * as a pending change, and saveProfile moves them forward as each request succeeds.
     */
    private var currentUsername = ""
    private var currentDisplayName = ""
    private var currentColor = ""
    private var currentBio = ""
    /**
     * Colour the user has picked but not necessarily saved; an empty string means no swatch is
     * selected.
     */
    private var selectedColor = ""
    private var allBadges: List<String> = emptyList()
    /**
     * pendingBadge is the badge chosen in the list, and savedBadge is the one the server last
     * confirmed; null on either side means no badge.
     */
    private var pendingBadge: String? = null
    private var savedBadge: String? = null

    /**
     * Accepts 4 to 50 lowercase Latin letters, digits or underscores. Input is lowercased by
     * normalizeUsername first, so a typed "Bob_1" passes as "bob_1", while "bob" (3 characters) or
     * "bob-1" fail.
     */
    private val usernameRegex = Regex("^[a-z0-9_]{4,50}$")
    private val profileColors = ProfileColorHelper.PALETTE

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity starts. A cancelled pick delivers a null uri, and then nothing happens.
     */
    private val pickImageLauncher = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        uri?.let { uploadAvatar(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)

        applyInsetsToTopBar()
        topBar = findViewById(R.id.topBar)
        headerGradient = findViewById(R.id.headerGradient)
        titleText = findViewById(R.id.titleText)
        buttonBack = findViewById(R.id.buttonBack)
        topBar.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            syncHeaderGradientHeight()
        }

        val root = findViewById<View>(R.id.rootLayout)
        // Pads the root's bottom by the larger of the system-bar and keyboard insets. When the
        // keyboard opens (say 800 px against a 48 px navigation bar), the bottom fields and
        // buttons stay above it. The insets are returned unconsumed for child views.
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
            val sys = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val ime = insets.getInsets(WindowInsetsCompat.Type.ime())
            val bottom = maxOf(sys.bottom, ime.bottom)
            v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, bottom)
            insets
        }

        val session = SessionManager(this)
        // Session values are normalized the same way as editor input, so an unchanged login does
        // not count as an edit. A missing display name falls back to the login.
        currentUsername = normalizeUsername(session.getUsername() ?: "")
        currentDisplayName = session.getDisplayName() ?: currentUsername
        currentColor = ProfileColorHelper.explicitHex(session.getProfileColor())
        currentBio = session.getBio() ?: ""
        selectedColor = currentColor

        editTextUsername = findViewById(R.id.editTextUsername)
        editTextDisplayName = findViewById(R.id.editTextDisplayName)
        editTextBio = findViewById(R.id.editTextBio)
        buttonSave = findViewById(R.id.buttonSave)
        imageAvatar = findViewById(R.id.imageAvatar)
        colorGrid = findViewById(R.id.colorGrid)
        textDisplayNamePreview = findViewById(R.id.textDisplayNamePreview)
        textUsernamePreview = findViewById(R.id.textUsernamePreview)

        badgeContainer = findViewById(R.id.badgeContainer)
        textBadgesCount = findViewById(R.id.textBadgesCount)
        textBadgesHint = findViewById(R.id.textBadgesHint)

        profileColorValue = findViewById(R.id.profileColorValue)
        textRegisteredAt = findViewById(R.id.textRegisteredAt)
        recyclerViewBadges = findViewById(R.id.recyclerViewBadges)
        textNoBadges = findViewById(R.id.textNoBadges)
        recyclerViewBadges.layoutManager = LinearLayoutManager(
            this,
            LinearLayoutManager.HORIZONTAL,
            false
        )

        // The editors are filled before the TextWatchers are attached below, so these setText
        // calls do not trigger change checks; updatePreview is called by hand instead.
        editTextUsername.setText(currentUsername)
        editTextDisplayName.setText(currentDisplayName)
        editTextBio.setText(currentBio)
        updatePreview()

        val regTs = session.getCreatedAt()
        // A timestamp of zero or below means the session has no registration time.
        textRegisteredAt.text = if (regTs > 0L) {
            "В MessApp с ${formatDate(regTs)}"
        } else {
            "Дата регистрации неизвестна"
        }

        // Order matters here. setupColorGrid must build the cells before updateColorPreview runs,
        // because its updateColorSelection walks the grid children to mark the selected swatch.
        loadCurrentAvatar()
        setupColorGrid()
        updateColorPreview(selectedColor)

        buttonBack.setOnClickListener { finish() }
        findViewById<Button>(R.id.buttonCancel).setOnClickListener { finish() }
        findViewById<ImageButton>(R.id.buttonPickPhoto).setOnClickListener {
            pickImageLauncher.launch("image/*")
        }

        // Shows cached badges at once and starts a server refresh.
        loadBadgesFromSession()

        editTextUsername.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                updatePreview()
                updateSaveButtonState()
            }
        })

        editTextDisplayName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                updatePreview()
                updateSaveButtonState()
            }
        })

        editTextBio.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Bio changes do not touch the preview, only the Save state.
            override fun afterTextChanged(s: Editable?) { updateSaveButtonState() }
        })

        buttonSave.setOnClickListener { saveProfile() }

        // Initial check, which normally disables Save because nothing differs from the baselines
        // yet.
        updateSaveButtonState()
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Recomputes the status-bar icon tone after onCreate has finished, from the same base
        // colour the header uses. That is the raw colour for flat picks, the derived header colour
        // for gradient picks, or the placeholder surface when no colour is set.
        val baseColor = ProfileColorHelper.explicitOrNull(selectedColor)?.let { base ->
            if (ProfileColorHelper.isFlat(selectedColor)) base else headerFromColor(base)
        } ?: ProfileColorHelper.placeholderSurface(headerGradient)
        WindowCompat.getInsetsController(window, window.decorView)
            .isAppearanceLightStatusBars = contrastOnColor(baseColor) == Color.BLACK
    }

    private fun syncHeaderGradientHeight() {
        // Guards against calls from the layout listener or the preview code before both views are
        // assigned.
        if (!::headerGradient.isInitialized || !::topBar.isInitialized) return
        val coverHeight = resources.getDimensionPixelSize(R.dimen.profile_mobile_cover_height)
        // The header background spans the top bar plus a fixed cover height: a 200 px top bar with
        // a 500 px cover gives 700 px.
        val targetHeight = topBar.height + coverHeight
        if (targetHeight <= 0) return
        val lp = headerGradient.layoutParams
        // Skipping an unchanged height matters because assigning layoutParams requests a new
        // layout, and this method runs from the top bar's layout listener.
        if (lp.height == targetHeight) return
        lp.height = targetHeight
        headerGradient.layoutParams = lp
    }

    /**
     * Repaints the header and top bar for a colour choice and shows its hex, in three cases. With
     * no explicit colour, it uses the themed placeholder surface and the helper's on-surface
     * content colour. A flat colour paints the header solid, and anything else builds a gradient
     * cover.
     */
    private fun updateColorPreview(colorName: String) {
        val base = ProfileColorHelper.explicitOrNull(colorName)
        val topBarColor: Int
        when {
            base == null -> {
                val tone = ProfileColorHelper.placeholderSurface(headerGradient)
                headerGradient.setBackgroundColor(tone)
                syncHeaderGradientHeight()
                topBarColor = tone
                applyTopBarAppearance(topBarColor, ProfileColorHelper.onSurface(headerGradient))
                profileColorValue.text = "Без цвета"
            }
            ProfileColorHelper.isFlat(colorName) -> {
                headerGradient.setBackgroundColor(base)
                syncHeaderGradientHeight()
                topBarColor = base
                applyTopBarAppearance(topBarColor)
                profileColorValue.text = ProfileColorHelper.baseHex(colorName).uppercase()
            }
            else -> {
                // The gradient cover is built inside runCatching. If building it throws, the
                // header falls back to the solid base colour and the rest of this branch still
                // runs.
                runCatching {
                    val stops = ProfileColorHelper.premiumGradient(base)
                    // Width falls back to the screen width before the header has been measured.
                    val w = if (headerGradient.width > 0) headerGradient.width else resources.displayMetrics.widthPixels
                    val pad = resources.getDimensionPixelSize(R.dimen.profile_mobile_padding).toFloat()
                    val avatar = resources.getDimensionPixelSize(R.dimen.profile_mobile_avatar_size).toFloat()
                    // The glow centre sits at the avatar centre as a fraction of the
                    // width. A 264 px avatar, 44 px padding and 1080 px width give (132 + 44) /
                    // 1080 ≈ 0.163. The value 0.14 is used only when no width is known.
                    val glowCenterX = if (w > 0) ((avatar / 2f) + pad) / w else 0.14f
                    headerGradient.background = ProfileCoverDrawable(
                        colors = stops,
                        lightTheme = isLightTheme(),
                        centerXFraction = glowCenterX,
                        centerYFraction = 0.95f,
                        edgeHighlight = false
                    )
                }.onFailure {
                    headerGradient.setBackgroundColor(base)
                }
                syncHeaderGradientHeight()
                // The top bar colour is derived from the gradient stops rather than the raw base,
                // so text contrast is judged against what the header shows.
                topBarColor = headerFromColor(base)
                applyTopBarAppearance(topBarColor)
                profileColorValue.text = ProfileColorHelper.baseHex(colorName).uppercase()
            }
        }
        // Keeps the swatch check marks in step with the colour just applied; an empty selection
        // clears all of them.
        updateColorSelection(colorName)
    }

    private fun headerFromColor(base: Int): Int =
        ProfileColorHelper.telegramHeader(ProfileColorHelper.premiumGradient(base))

    /**
     * True only when night mode is explicitly off; an undefined night mode counts as not light.
     */
    private fun isLightTheme(): Boolean =
        (resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) ==
            android.content.res.Configuration.UI_MODE_NIGHT_NO

    /**
     * Tints the title and back arrow with either the forced colour or whichever of black and white
     * contrasts better. Status-bar icons are dark exactly when that content colour is black.
     */
    private fun applyTopBarAppearance(backgroundColor: Int, forcedOn: Int? = null) {
        val on = forcedOn ?: contrastOnColor(backgroundColor)
        titleText.setTextColor(on)
        buttonBack.imageTintList = ColorStateList.valueOf(on)
        WindowCompat.getInsetsController(window, window.decorView)
            .isAppearanceLightStatusBars = on == Color.BLACK
    }

    // Picks black or white, whichever gives the higher contrast ratio against the background.
    private fun contrastOnColor(background: Int): Int {
        // Contrast ratios use relative luminance with the 0.05 offset. At luminance 0.5, white
        // gives 1.05/0.55 ≈ 1.9 and black gives 0.55/0.05 = 11, so black wins. At 0.1, white gives
        // 7 and black gives 3, so white wins. The switch happens near luminance 0.18, and ties go
        // to black.
        val lum = Color.luminance(background).toDouble()
        val onWhite = (1.05) / (lum + 0.05)
        val onBlack = (lum + 0.05) / 0.05
        return if (onBlack >= onWhite) Color.BLACK else Color.WHITE
    }

    private fun parseColor(colorName: String): Int {
        // Unparseable names get a fixed fallback colour, so swatch drawing always has a colour to
        // use.
        return ProfileColorHelper.parse(colorName) ?: Color.parseColor(ProfileColorHelper.DEFAULT_COLOR_HEX)
    }

    private fun updatePreview() {
        // Blank fields show placeholder text in the preview instead of an empty label.
        textDisplayNamePreview.text = editTextDisplayName.text.toString().trim().ifBlank { "Имя" }
        val u = normalizeUsername(editTextUsername.text.toString())
        textUsernamePreview.text = if (u.isBlank()) "@username" else "@$u"
    }

    private fun normalizeUsername(value: String): String =
        value.trim().lowercase().trimStart('@')

    private fun setupColorGrid() {
        // The grid is cleared first, so calling this again rebuilds it rather than appending a
        // second copy.
        colorGrid.removeAllViews()
        val inflater = LayoutInflater.from(this)
        val screenWidth = resources.displayMetrics.widthPixels
        val padPage = resources.getDimensionPixelSize(R.dimen.profile_mobile_padding)
        val padCard = dp(12)
        // Cell size is the screen width minus page and card padding, split over 7 columns. For
        // example, take 1080 px at density 2.75 with 44 px page padding. That gives 1080 − 88 − 66
        // = 926, cells of 132 px, a circle of min(82, 121) = 82 px and a border of min(132, 104) =
        // 104 px.
        val available = screenWidth - padPage * 2 - padCard * 2
        val columns = 7
        colorGrid.columnCount = columns
        val cellSize = available / columns
        val circleSize = minOf(dp(30), cellSize - dp(4))
        profileColors.forEach { colorName ->
            val cell = inflater.inflate(R.layout.item_profile_color, colorGrid, false)
            // The tag holds the palette name so updateColorSelection can find this cell later.
            cell.tag = colorName
            val lp = cell.layoutParams as GridLayout.LayoutParams
            lp.width = cellSize
            lp.height = cellSize
            cell.layoutParams = lp

            val circle = cell.findViewById<View>(R.id.colorCircle)
            val selectedBorder = cell.findViewById<View>(R.id.colorSelectedBorder)
            val check = cell.findViewById<android.widget.ImageView>(R.id.colorCheck)

            // The selection ring is 8 dp wider than the circle but never larger than the cell.
            val borderSize = minOf(cellSize, circleSize + dp(8))
            circle.layoutParams = circle.layoutParams.apply {
                width = circleSize
                height = circleSize
            }
            selectedBorder.layoutParams = selectedBorder.layoutParams.apply {
                width = borderSize
                height = borderSize
            }

            if (ProfileColorHelper.isFlat(colorName)) {
                val flat = parseColor(colorName)
                circle.background = android.graphics.drawable.GradientDrawable().apply {
                    shape = android.graphics.drawable.GradientDrawable.OVAL
                    setColor(flat)
                }
                circle.contentDescription = "${ProfileColorHelper.baseHex(colorName).uppercase()} без градиента"
                // On a flat swatch, the check mark takes the contrast colour of that swatch, so it
                // stays visible on both light and dark fills.
                check.imageTintList = ColorStateList.valueOf(contrastOnColor(flat))
            } else {
                // Gradient swatches show the first and fourth gradient stops split diagonally, so
                // premiumGradient must return at least four stops here.
                val stops = ProfileColorHelper.premiumGradient(parseColor(colorName))
                circle.background = DiagonalSplitDrawable(
                    startColor = stops[0],
                    endColor = stops[3]
                )
                circle.contentDescription = colorName.uppercase()
                check.imageTintList = ColorStateList.valueOf(Color.WHITE)
            }

            // Case-insensitive, matching the comparison used in updateColorSelection and in the
            // click handler.
            val selected = colorName.equals(selectedColor, ignoreCase = true)
            selectedBorder.visibility = if (selected) View.VISIBLE else View.GONE
            check.visibility = if (selected) View.VISIBLE else View.GONE
            cell.setOnClickListener {
                // Tapping the selected swatch again clears the choice to an empty string, and any
                // other tap selects it. Either way the header repaints and the Save state is
                // rechecked.
                selectedColor = if (selectedColor.equals(colorName, true)) "" else colorName
                updateColorPreview(selectedColor)
                updateSaveButtonState()
            }
            colorGrid.addView(cell)
        }
    }

    private fun updateColorSelection(colorName: String) {
        for (i in 0 until colorGrid.childCount) {
            val cell = colorGrid.getChildAt(i)
            val tagColor = cell.tag as? String
            // Cells without a String tag are never marked selected.
            val selected = tagColor != null && tagColor.equals(colorName, ignoreCase = true)
            cell.findViewById<View>(R.id.colorSelectedBorder).visibility =
                if (selected) View.VISIBLE else View.GONE
            cell.findViewById<View>(R.id.colorCheck).visibility =
                if (selected) View.VISIBLE else View.GONE
        }
    }

    private fun loadBadgesFromSession() {
        val session = SessionManager(this)
        allBadges = session.getBadges()
        // Blank badge names are treated as no badge, so pending and saved compare equal.
        savedBadge = session.getEquippedBadge()?.takeIf { it.isNotBlank() }
        pendingBadge = savedBadge
        renderBadgesList()
        // The refresh reuses the token-validation request, which returns badges. On success it
        // replaces both the list and the pending choice, so a badge picked before the reply
        // arrives is reset, and it updates the session cache. A missing token or a failed reply
        // leaves the cached list in place.
        lifecycleScope.launch {
            val token = session.getToken() ?: return@launch
            val resp = MessagingClient.send(
                WsMessage(type = "validate_token", token = token)
            )
            if (resp.success == true) {
                allBadges = resp.badges ?: emptyList()
                savedBadge = resp.equippedBadge?.takeIf { it.isNotBlank() }
                pendingBadge = savedBadge
                session.saveBadges(allBadges)
                session.saveEquippedBadge(savedBadge)
                renderBadgesList()
            }
        }
    }

    private fun renderBadgesList() {
        // With no badges, the list and counters are hidden, but the preview still renders so any
        // earlier badge display is cleared.
        if (allBadges.isEmpty()) {
            recyclerViewBadges.visibility = View.GONE
            textNoBadges.visibility = View.VISIBLE
            textBadgesCount.visibility = View.GONE
            textBadgesHint.visibility = View.GONE
            renderBadgePreview()
            return
        }
        recyclerViewBadges.visibility = View.VISIBLE
        textNoBadges.visibility = View.GONE
        textBadgesCount.visibility = View.VISIBLE
        textBadgesHint.visibility = View.VISIBLE
        // The leading null entry is the "no badge" option; tapping it sets pendingBadge to null.
        val items = mutableListOf<String?>().apply {
            add(null)
            addAll(allBadges)
        }
        // A new adapter is made on each render. Clicks only change pendingBadge, and nothing is
        // sent until Save.
        recyclerViewBadges.adapter = ProfileBadgeAdapter(
            badges = items,
            selectedBadge = pendingBadge,
            onSelect = { badge ->
                pendingBadge = badge
                (recyclerViewBadges.adapter as? ProfileBadgeAdapter)?.update(items, pendingBadge)
                renderBadgePreview()
                updateBadgesCount()
                updateSaveButtonState()
            }
        )
        updateBadgesCount()
        renderBadgePreview()
    }

    private fun renderBadgePreview() {
        val activeBadge = pendingBadge?.takeIf { it.isNotBlank() }
        // The preview shows at most one badge, the pending one, at size 16.
        val activeBadges = listOfNotNull(activeBadge)
        BadgeHelper.renderBadges(badgeContainer, activeBadges, 16)
    }

    private fun updateBadgesCount() {
        if (allBadges.isEmpty()) {
            textBadgesCount.text = ""
        } else {
            // The counter shows one or zero equipped out of the total, e.g. "1 из 5" when a badge
            // is picked among five.
            val active = if (pendingBadge.isNullOrBlank()) 0 else 1
            textBadgesCount.text = "$active из ${allBadges.size}"
        }
    }

    /**
     * Save is enabled only when the login and display name are non-empty and at least one field
     * differs from its baseline. Format rules, such as the login regex and the length limits, are
     * checked only when Save is tapped.
     */
    private fun updateSaveButtonState() {
        val newUsername = normalizeUsername(editTextUsername.text.toString())
        val newDisplayName = editTextDisplayName.text.toString().trim()
        val newBio = editTextBio.text.toString().trim()
        val usernameChanged = newUsername != currentUsername
        val displayNameChanged = newDisplayName != currentDisplayName
        val colorChanged = selectedColor != currentColor
        val bioChanged = newBio != currentBio
        val badgeChanged = pendingBadge != savedBadge
        val hasChanges = usernameChanged || displayNameChanged || colorChanged ||
            bioChanged || badgeChanged
        val valid = newUsername.isNotEmpty() && newDisplayName.isNotEmpty()
        setSaveEnabled(valid && hasChanges)
    }

    private fun setSaveEnabled(enabled: Boolean) {
        buttonSave.isEnabled = enabled
        // The disabled state is also dimmed to 45% opacity.
        buttonSave.alpha = if (enabled) 1f else 0.45f
    }

    private fun saveProfile() {
        val newUsername = normalizeUsername(editTextUsername.text.toString())
        val newDisplayName = editTextDisplayName.text.toString().trim()
        val newBio = editTextBio.text.toString().trim()
        val session = SessionManager(this)
        val token = session.getToken()
        // Without a token nothing can be sent, so the screen closes.
        if (token.isNullOrBlank()) {
            Toast.makeText(this, "Сессия истекла", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        // Checks run in this order and stop at the first failure with a message, before any
        // request is sent or Save is disabled.
        if (!newUsername.matches(usernameRegex)) {
            Toast.makeText(
                this,
                "Логин: латиница, цифры и _, от 4 до 50 символов",
                Toast.LENGTH_LONG
            ).show()
            return
        }
        if (newDisplayName.isEmpty()) {
            Toast.makeText(this, "Имя не может быть пустым", Toast.LENGTH_LONG).show()
            return
        }
        if (newDisplayName.length > 50) {
            Toast.makeText(this, "Имя не длиннее 50 символов", Toast.LENGTH_LONG).show()
            return
        }
        if (newBio.length > 200) {
            Toast.makeText(this, "О себе не длиннее 200 символов", Toast.LENGTH_LONG).show()
            return
        }
        // Change flags are captured before the requests run, so edits typed while saving are not
        // part of this round.
        val usernameChanged = newUsername != currentUsername
        val displayNameChanged = newDisplayName != currentDisplayName
        val colorChanged = selectedColor != currentColor
        val bioChanged = newBio != currentBio
        val badgeChanged = pendingBadge != savedBadge
        // Save is disabled while requests are in flight, so a second tap cannot start a parallel
        // save.
        setSaveEnabled(false)
        // Requests go one after another in a fixed order: display name, login, colour, bio, badge.
        // Each success updates the session and its baseline at once. If a later step fails, the
        // earlier ones stay saved, Save is re-enabled, and a retry sends only what still differs.
        lifecycleScope.launch {
            if (displayNameChanged) {
                val resp = MessagingClient.send(
                    WsMessage(type = "update_display_name", displayName = newDisplayName, token = token)
                )
                if (resp.success != true) {
                    Toast.makeText(this@ProfileActivity, resp.message ?: "Ошибка", Toast.LENGTH_LONG).show()
                    setSaveEnabled(true)
                    return@launch
                }
                session.saveDisplayName(newDisplayName)
                currentDisplayName = newDisplayName
            }
            if (usernameChanged) {
                val resp = MessagingClient.send(
                    WsMessage(type = "update_username", username = newUsername, token = token)
                )
                if (resp.success != true) {
                    Toast.makeText(this@ProfileActivity, resp.message ?: "Ошибка", Toast.LENGTH_LONG).show()
                    setSaveEnabled(true)
                    return@launch
                }
                session.saveUsername(newUsername)
                currentUsername = newUsername
                // The avatar is reloaded because its address is keyed by the login.
                loadCurrentAvatar()
            }
            if (colorChanged) {
                // When the helper reports the selection unset, a fixed fallback hex is sent
                // instead, and the baseline becomes that explicit value.
                val colorToSend = if (ProfileColorHelper.isUnset(selectedColor)) ProfileColorHelper.DEFAULT_COLOR_HEX else selectedColor
                val resp = MessagingClient.send(
                    WsMessage(type = "update_profile_color", profileColor = colorToSend, token = token)
                )
                if (resp.success != true) {
                    Toast.makeText(this@ProfileActivity, resp.message ?: "Ошибка", Toast.LENGTH_LONG).show()
                    setSaveEnabled(true)
                    return@launch
                }
                currentColor = ProfileColorHelper.explicitHex(colorToSend)
                selectedColor = currentColor
                session.saveProfileColor(colorToSend)
            }
            if (bioChanged) {
                val resp = MessagingClient.send(
                    WsMessage(type = "update_bio", bio = newBio, token = token)
                )
                if (resp.success != true) {
                    Toast.makeText(this@ProfileActivity, resp.message ?: "Ошибка", Toast.LENGTH_LONG).show()
                    setSaveEnabled(true)
                    return@launch
                }
                session.saveBio(newBio)
                currentBio = newBio
            }
            // Without a badge change, the save ends here with a success message.
            if (!badgeChanged) {
                Toast.makeText(this@ProfileActivity, "Сохранено", Toast.LENGTH_SHORT).show()
                setSaveEnabled(false)
                return@launch
            }
            val resp = MessagingClient.send(
                WsMessage(
                    type = "set_equipped_badge",
                    badge = pendingBadge,
                    token = token
                )
            )
            if (resp.success != true) {
                Toast.makeText(this@ProfileActivity, resp.message ?: "Ошибка", Toast.LENGTH_LONG).show()
                setSaveEnabled(true)
                return@launch
            }
            session.saveEquippedBadge(pendingBadge)
            savedBadge = pendingBadge
            Toast.makeText(this@ProfileActivity, "Сохранено", Toast.LENGTH_SHORT).show()
            // After a full success, Save stays disabled until the next edit reruns the change
            // check.
            setSaveEnabled(false)
        }
    }

    private fun loadCurrentAvatar() {
        // The current time is appended as a query value, giving each load a distinct address so
        // the image loader fetches the fresh image instead of a cached copy. On any load error, a
        // letter avatar built from the login and display name is shown.
        val url = "https://app-server.example/avatars/$currentUsername.jpg?v=${System.currentTimeMillis()}"
        val request = ImageRequest.Builder(imageAvatar.context)
            .data(url)
            .target(imageAvatar)
            .listener(
                onError = { _, _ ->
                    AvatarHelper.setLetterAvatar(imageAvatar, currentUsername, currentDisplayName)
                }
            )
            .build()
        Coil.imageLoader(imageAvatar.context).enqueue(request)
    }

    private fun uploadAvatar(uri: Uri) {
        lifecycleScope.launch {
            // Reads the picked image and encodes it as Base64; null when it cannot be read.
            val base64 = withContext(Dispatchers.IO) {
                runCatching {
                    // A provider that yields no stream gives null, as does any exception while
                    // reading or encoding.
                    contentResolver.openInputStream(uri)?.use { it.readBytes() }
                        ?.let { Base64.encodeToString(it, Base64.NO_WRAP) }
                }.getOrNull()
            }
            if (base64 == null) {
                Toast.makeText(
                    this@ProfileActivity,
                    "Не удалось обработать картинку",
                    Toast.LENGTH_SHORT
                ).show()
                return@launch
            }
            // Runs back on the main thread, since lifecycleScope launches there and only the read
            // was moved to IO.
            sendAvatarToServer(base64)
        }
    }

    /**
     * Sends the encoded image with the token. On success it reloads the avatar with a fresh
     * cache-busting address; otherwise it shows the server's message or a default one.
     */
    private suspend fun sendAvatarToServer(base64: String) {
        val token = SessionManager(this).getToken()
        if (token.isNullOrBlank()) {
            Toast.makeText(this, "Сессия истекла", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        val response = MessagingClient.send(
            WsMessage(
                type = "upload_avatar",
                avatarBase64 = base64,
                token = token
            )
        )
        if (response.success == true) {
            Toast.makeText(this, "Аватарка обновлена", Toast.LENGTH_SHORT).show()
            val url = "https://app-server.example/avatars/$currentUsername.jpg?v=${System.currentTimeMillis()}"
            val request = ImageRequest.Builder(imageAvatar.context)
                .data(url)
                .target(imageAvatar)
                .listener(
                    onError = { _, _ ->
                        AvatarHelper.setLetterAvatar(imageAvatar, currentUsername, currentDisplayName)
                    }
                )
                .build()
            Coil.imageLoader(imageAvatar.context).enqueue(request)
        } else {
            Toast.makeText(
                this,
                response.message ?: "Не удалось сохранить",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    private fun dp(value: Int): Int =
        (value * resources.displayMetrics.density).toInt()

    private fun formatDate(ts: Long): String {
        // Timestamps of zero or below give a dash; onCreate only calls this for positive ones.
        if (ts <= 0L) return "—"
        // The month is written out in full, using the Russian locale.
        val format = SimpleDateFormat("d MMMM yyyy", Locale("ru"))
        return format.format(Date(ts))
    }
}
