/*
 * Builds the settings screen: it binds views, shows the cached profile from SessionManager at once
 * and then refreshes it from the server over MessagingClient. It also wires switches that persist
 * theme and design choices and rows that open other activities or run logout. bindProfile runs in
 * onCreate and again in every onResume, so the screen re-reads the session whenever it returns to
 * the foreground. On first start it therefore runs twice, and each run launches its own refresh
 * coroutine and image request.
 */
package com.example.messapp

import android.content.Intent
import android.os.Bundle
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.lifecycleScope

import coil.Coil
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult

import com.google.android.material.card.MaterialCardView
import com.google.android.material.imageview.ShapeableImageView

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.launch

/**
 * All lateinit view fields are assigned in onCreate before any listener or bindProfile can read
 * them.
 */
class SettingsActivity : BaseActivity() {
    /**
     * Created in onCreate; every preference read and write on this screen goes through this one
     * instance.
     */
    lateinit var session: SessionManager

    private lateinit var imageAvatar: ShapeableImageView
    private lateinit var textUserName: TextView
    private lateinit var textUsername: TextView
    private lateinit var badgeContainer: android.widget.LinearLayout
    private lateinit var swTheme: com.google.android.material.materialswitch.MaterialSwitch
    private lateinit var ivTheme: ImageView
    private lateinit var tvThemeLabel: TextView
    private lateinit var swDesign: com.google.android.material.materialswitch.MaterialSwitch
    private lateinit var tvDesignLabel: TextView
    private lateinit var rowDesign: android.widget.LinearLayout
    private lateinit var profileCard: MaterialCardView
    private lateinit var rowPrivacy: android.widget.LinearLayout
    private lateinit var rowAbout: android.widget.LinearLayout
    private lateinit var rowLogout: android.widget.LinearLayout
    private lateinit var rowPlus: android.widget.LinearLayout
    private lateinit var rowBuyBolts: android.widget.LinearLayout
    private lateinit var rowLegalPrivacy: android.widget.LinearLayout
    private lateinit var rowLegalTerms: android.widget.LinearLayout
    private lateinit var rowLegalSupport: android.widget.LinearLayout

    /**
     * Holds the registration line, which is filled from the cached timestamp first and overwritten
     * by the server value when that arrives.
     */
    private lateinit var tvUserRegisteredAt: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        // отступы под статус-бар
        applyInsetsToTopBar()

        // Must come before bindProfile and the switch setup, which read from the session straight
        // away.
        session = SessionManager(this)

        imageAvatar = findViewById(R.id.ivAvatar)
        textUserName = findViewById(R.id.tvUserName)
        textUsername = findViewById(R.id.tvUserUsername)
        badgeContainer = findViewById(R.id.badgeContainer)
        swTheme = findViewById(R.id.swTheme)
        ivTheme = findViewById(R.id.ivTheme)
        tvThemeLabel = findViewById(R.id.tvThemeLabel)
        swDesign = findViewById(R.id.swDesign)
        tvDesignLabel = findViewById(R.id.tvDesignLabel)
        rowDesign = findViewById(R.id.rowDesign)
        profileCard = findViewById(R.id.profileCard)
        rowPrivacy = findViewById(R.id.rowPrivacy)
        rowAbout = findViewById(R.id.rowAbout)
        rowLogout = findViewById(R.id.rowLogout)
        rowPlus = findViewById(R.id.rowPlus)
        rowBuyBolts = findViewById(R.id.rowBuyBolts)
        rowLegalPrivacy = findViewById(R.id.rowLegalPrivacy)
        rowLegalTerms = findViewById(R.id.rowLegalTerms)
        rowLegalSupport = findViewById(R.id.rowLegalSupport)

        // назад
        findViewById<ImageButton>(R.id.buttonBack).setOnClickListener { finish() }

        tvUserRegisteredAt = findViewById(R.id.tvUserRegisteredAt)

        // Runs here so the cached profile shows before any listener is attached.
        bindProfile()

        // theme switch
        val isDark = session.isDarkTheme()
        // The saved state is applied before the listener is attached, so this first assignment
        // does not write the preference back or change the night mode.
        swTheme.isChecked = isDark
        updateThemeUI(isDark)
        swTheme.setOnCheckedChangeListener { _, isChecked ->
            session.setDarkTheme(isChecked)
            updateThemeUI(isChecked)
            // The night mode is app-wide, and AppCompat recreates running activities to apply it,
            // so this screen is rebuilt with the new theme too.
            AppCompatDelegate.setDefaultNightMode(
                if (isChecked) AppCompatDelegate.MODE_NIGHT_YES else AppCompatDelegate.MODE_NIGHT_NO
            )
        }

        // design switch
        val isClassic = session.isClassicDesign()
        // The saved value is set before the listener exists. If it were set after, recreate would
        // fire on every creation and loop.
        swDesign.isChecked = isClassic
        tvDesignLabel.text = if (isClassic) "Классический вид" else "Стандартный вид"
        swDesign.setOnCheckedChangeListener { _, isChecked ->
            session.setClassicDesign(isChecked)
            // The label is set before the rebuild, and onCreate then sets it again from the saved
            // value.
            tvDesignLabel.text = if (isChecked) "Классический вид" else "Стандартный вид"
            // Перезапускаем activity для применения нового вида
            recreate()
        }

        rowPrivacy.setOnClickListener {
            startActivity(Intent(this, PrivacyActivity::class.java))
        }

        profileCard.setOnClickListener {
            startActivity(Intent(this, ProfileActivity::class.java))
        }

        rowAbout.setOnClickListener { showAboutDialog() }

        rowLogout.setOnClickListener { confirmLogout() }

        rowPlus.setOnClickListener {
            startActivity(Intent(this, MessAppPlusActivity::class.java))
        }

        // Opens the same screen as rowPlus, with an extra string that screen can read to tell the
        // two entry points apart.
        rowBuyBolts.setOnClickListener {
            startActivity(
                Intent(this, MessAppPlusActivity::class.java)
                    .putExtra("FOCUS", "bolts")
            )
        }

        // юридические страницы
        rowLegalPrivacy.setOnClickListener {
            openLegal(LegalActivity.DOC_PRIVACY)
        }

        rowLegalTerms.setOnClickListener {
            openLegal(LegalActivity.DOC_TERMS)
        }

        rowLegalSupport.setOnClickListener {
            openLegal(LegalActivity.DOC_SUPPORT)
        }
    }

    /**
     * Passes one of LegalActivity's DOC_ values under its EXTRA_DOC key.
     */
    private fun openLegal(doc: String) {
        startActivity(Intent(this, LegalActivity::class.java).putExtra(LegalActivity.EXTRA_DOC, doc))
    }

    private fun bindProfile() {
        // Falls back from the display name to the username to a dash. For example, with no display
        // name and username "ivan", the name line shows "ivan".
        val displayName = session.getDisplayName() ?: session.getUsername() ?: "—"
        val username = session.getUsername() ?: ""

        textUserName.text = displayName
        // A blank or missing username leaves the second line empty rather than showing a lone "@".
        textUsername.text = if (username.isNotBlank()) "@$username" else ""
        
        // Сразу отображаем закешированную дату (если есть)
        val cachedCreatedAt = session.getCreatedAt()
        // A cached value of 0 or below means no date is stored, so the line stays empty.
        tvUserRegisteredAt.text = if (cachedCreatedAt > 0L) {
            "В числе участников с " + formatDate(cachedCreatedAt)
        } else {
            ""
        }

        if (username.isNotBlank()) {
            // The current time as a query value makes every bind request a different URL, so an
            // image cached from an earlier bind is not reused.
            val timestamp = System.currentTimeMillis()
            val avatarUrl = "https://chat-host.example/avatars/$username.jpg?v=$timestamp"
            
            val imageLoader = Coil.imageLoader(imageAvatar.context)
            val request = ImageRequest.Builder(imageAvatar.context)
                .data(avatarUrl)
                .target(imageAvatar)
                .listener(object : ImageRequest.Listener {
                    override fun onStart(request: ImageRequest) {}
                    override fun onCancel(request: ImageRequest) {}
                    // Only a failed load swaps in the letter avatar. While loading, the view keeps
                    // whatever it showed before.
                    override fun onError(request: ImageRequest, result: ErrorResult) {
                        // При ошибке устанавливаем аватар с буквой
                        AvatarHelper.setLetterAvatar(imageAvatar, username, displayName)
                    }
                    override fun onSuccess(request: ImageRequest, result: SuccessResult) {}
                })
                .build()
            
            // enqueue returns at once; the result lands in imageAvatar later through the target.
            imageLoader.enqueue(request)
        } else {
            // Если username пустой, устанавливаем аватар с буквой
            AvatarHelper.setLetterAvatar(imageAvatar, "unknown", displayName)
        }

        // Бейдж: сразу показываем закэшированный
        val cachedEquipped = session.getEquippedBadge()
        // Shows at most one badge, the equipped one; null gives an empty list.
        BadgeHelper.renderBadges(badgeContainer, if (cachedEquipped != null) listOf(cachedEquipped) else emptyList(), sizeDp = 18)

        // Актуализация с сервера
        lifecycleScope.launch {
            // Without a stored token, no request is made and the cached values stay.
            val token = session.getToken() ?: return@launch
            val resp = MessagingClient.send(WsMessage(type = "validate_token", token = token))
            // success is nullable, so a null result is treated like failure and nothing is
            // changed.
            if (resp.success == true) {
                resp.displayName?.let { session.saveDisplayName(it); textUserName.text = it }
                resp.username?.let { session.saveUsername(it); textUsername.text = "@$it" }
                resp.bio?.let { session.saveBio(it) }
                resp.profileColor?.let { session.saveProfileColor(it) }
                // Each field is saved and shown only when the response carries it, so a missing
                // field keeps the cached value.
                resp.createdAt?.let {
                    session.saveCreatedAt(it)
                    tvUserRegisteredAt.text = "С нами с ${formatDate(it)}"
                }
                resp.badges?.let { session.saveBadges(it) }
                // Unlike the fields above, this is saved even when null, so a response without an
                // equipped badge clears the cached one and removes it from the screen.
                session.saveEquippedBadge(resp.equippedBadge)
                val equipped = resp.equippedBadge
                BadgeHelper.renderBadges(badgeContainer, if (equipped != null) listOf(equipped) else emptyList(), sizeDp = 18)
            }
        }
    }

    /**
     * Keeps the icon and label in step with the switch; called both at setup and on each toggle.
     */
    private fun updateThemeUI(isDark: Boolean) {
        ivTheme.setImageResource(if (isDark) R.drawable.ic_theme_dark else R.drawable.ic_theme_light)
        tvThemeLabel.text = if (isDark) "Тёмная тема" else "Светлая тема"
    }

    private fun showAboutDialog() {
        AlertDialog.Builder(this)
            .setTitle("MessApp")
            .setMessage("Версия 1.5\n\nБыстрый мессенджер, доступный для каждого.\n\nСайт: https://chat-host.example/")
            .setPositiveButton("ОК", null)
            .show()
    }

    /**
     * Nothing happens unless the positive button is pressed; cancelling just closes the dialog.
     */
    private fun confirmLogout() {
        AlertDialog.Builder(this)
            .setTitle("Выйти из аккаунта?")
            .setMessage("Вы уверены, что хотите выйти?")
            .setPositiveButton("Выйти") { _, _ ->
                lifecycleScope.launch {
                    // These steps run one after another inside the coroutine, so the push token is
                    // unregistered and the connection closed before session.logout clears the
                    // stored session.
                    MessagingClient.unregisterFcmToken()
                    MessagingClient.disconnect()
                    session.logout()
                    startActivity(Intent(this@SettingsActivity, LoginActivity::class.java))
                    // Closes every activity in this task below this one as well, so Back from the
                    // login screen cannot return to logged-in screens.
                    finishAffinity()
                }
            }
            .setNegativeButton("Отмена", null)
            .show()
    }

    /**
     * Re-reads the session each time the screen becomes visible.
     */
    override fun onResume() {
        super.onResume()
        bindProfile()
    }

    /**
     * Formats in Russian with the full month name, such as "5 марта" followed by the year. A value
     * of 0 or below gives a dash.
     */
    private fun formatDate(ts: Long): String =
        if (ts <= 0L) "—" else SimpleDateFormat("d MMMM yyyy", Locale("ru")).format(Date(ts))
}
