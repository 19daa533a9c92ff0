/*
 * Editing and saving the profile with an avatar upload, the settings card and rows, the
 * privacy switches, the legal pages from assets, and the Plus screen; plus the rules they rest on.
 */
package com.example.messapp

import android.app.Activity
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.materialswitch.MaterialSwitch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    /**
     * Clears state left by earlier tests.
     */
    @Before fun setUp() = resetAll()
    @After fun tearDown() = closeActivities()

    private fun Activity.edit(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    /**
     * Maps each child ImageView to the drawable resource it was created from, so badge icons can
     * be compared by resource id.
     */
    private fun ViewGroup.badgeIcons() = rows().map { shadowOf((it as ImageView).drawable).createdFromResId }
    private fun toast() = ShadowToast.getTextOfLatestToast()
    /**
     * Formats a timestamp as a Russian day, full month name and year, matching the registration
     * line on the settings card.
     */
    private fun date(ts: Long) = SimpleDateFormat("d MMMM yyyy", Locale("ru")).format(Date(ts))
    /**
     * Asks the server to validate a token. The reply carries that user's stored profile and
     * privacy fields.
     */
    private fun server(token: String?) = Peer.request(WsMessage(type = "validate_token", token = token))
    private fun dialogTitle() = (ShadowDialog.getLatestDialog() as AlertDialog)
        .findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()
    private fun <T : Activity> open(type: Class<T>, intent: Intent = Intent(app, type)) =
        controller(type, intent).setup().get()

    /**
     * NATIVE graphics mode lets the drawables below be drawn for real into a Canvas.
     */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun profileSavesEachChangedFieldInOrderAndUploadsTheAvatar() {
        // The stored colour starts as "solid:#4D96FF", which the colour grid must show as checked.
        val s = signIn("alice").apply { saveProfileColor("solid:#4D96FF") }
        connectApp()
        val p = open(ProfileActivity::class.java)
        val badges = p.findViewById<RecyclerView>(R.id.recyclerViewBadges)
        waitUntil(message = "badges") { badges.childCount == 3 }
        assertEquals("1 из 2", p.text(R.id.textBadgesCount))
        val save = p.findViewById<View>(R.id.buttonSave)
        // With nothing changed yet, save is disabled.
        assertFalse(save.isEnabled)

        val cells = p.findViewById<ViewGroup>(R.id.colorGrid).rows()
        // Each colour cell's tag is its palette entry, in palette order.
        assertEquals(ProfileColorHelper.PALETTE, cells.map { it.tag })
        assertTrue(cells[0].findViewById<View>(R.id.colorCircle).background is GradientDrawable)
        assertTrue(cells[7].findViewById<View>(R.id.colorCircle).background is DiagonalSplitDrawable)
        fun checked() = cells.filter { it.findViewById<View>(R.id.colorCheck).visibility == View.VISIBLE }.map { it.tag }
        // The checked cell is the one whose tag equals the stored value. The value label shows the
        // bare hex without the "solid:" prefix.
        assertEquals(listOf("solid:#4D96FF") to "#4D96FF", checked() to p.text(R.id.profileColorValue))
        // Cell 8 is tagged "#4ECDC4" without a prefix, and choosing it turns the header into a
        // ProfileCoverDrawable.
        cells[8].performClick()
        assertEquals(listOf("#4ECDC4") to "#4ECDC4", checked() to p.text(R.id.profileColorValue))
        assertTrue(p.findViewById<View>(R.id.headerGradient).background is ProfileCoverDrawable)
        // Drawing the cover at alpha 128 into a Canvas that records each rectangle's paint alpha
        // shows exactly three rectangles, each drawn at 128.
        val alphas = mutableListOf<Int>()
        p.findViewById<View>(R.id.headerGradient).background.apply { setBounds(0, 0, 100, 50); alpha = 128 }.draw(object : Canvas() {
            override fun drawRect(r: Rect, paint: Paint) { alphas += paint.alpha }
            override fun drawRect(l: Float, t: Float, r: Float, b: Float, paint: Paint) { alphas += paint.alpha }
        })
        assertEquals(listOf(128, 128, 128), alphas)
        // Choosing the third badge equips the tester badge in the preview.
        badges.getChildAt(2).performClick()
        assertEquals(listOf(R.drawable.ic_badge_tester), p.findViewById<ViewGroup>(R.id.badgeContainer).badgeIcons())

        // The previews trim the display name, lower-case the login and drop its leading @.
        p.edit(R.id.editTextDisplayName, " Алиса С. ")
        p.edit(R.id.editTextUsername, "@Boris")
        p.edit(R.id.editTextBio, "Новое о себе")
        assertEquals("Алиса С." to "@boris", p.text(R.id.textDisplayNamePreview) to p.text(R.id.textUsernamePreview))
        // Fields are saved one at a time in order. The display name goes through, the login
        // "boris" is refused as taken, and the colour and bio are not sent. Save stays enabled for
        // another try.
        save.performClick()
        waitUntil(message = "taken login") { toast() == "Логин уже занят" }
        assertEquals(listOf("Алиса С.", "alice", "solid:#4D96FF", null), listOf(s.getDisplayName(), s.getUsername(), s.getProfileColor(), s.getBio()))
        assertTrue(save.isEnabled)
        // With a free login, every field is saved both locally and on the server, and save is
        // disabled again.
        p.edit(R.id.editTextUsername, "alice_s")
        save.performClick()
        waitUntil(message = "saved") { toast() == "Сохранено" }
        val expected = listOf("alice_s", "Алиса С.", "#4ECDC4", "Новое о себе", "tester")
        assertEquals(expected, listOf(s.getUsername(), s.getDisplayName(), s.getProfileColor(), s.getBio(), s.getEquippedBadge()))
        val v = server(s.getToken())
        assertEquals(expected, listOf(v.username, v.displayName, v.profileColor, v.bio, v.equippedBadge))
        assertFalse(save.isEnabled)

        // A picked 64x48 photo is uploaded byte for byte and served under the new login's avatar
        // path.
        val photo = jpegFile(64, 48)
        p.findViewById<View>(R.id.buttonPickPhoto).performClick()
        val pick = shadowOf(p).nextStartedActivityForResult
        shadowOf(p).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        waitUntil(message = "upload") { toast() == "Аватарка обновлена" }
        assertArrayEquals(photo.readBytes(), fetch("/avatars/alice_s.jpg", "app-server.example"))
    }

    @Test
    fun saveButtonConditionsAndBadInputMessages() {
        signIn("alice")
        connectApp()
        val p = open(ProfileActivity::class.java)
        val badges = p.findViewById<RecyclerView>(R.id.recyclerViewBadges)
        waitUntil(message = "badges") { badges.childCount == 3 }
        val save = p.findViewById<View>(R.id.buttonSave)
        // Sets a field and returns whether save is enabled afterwards.
        fun enabledAfter(id: Int, text: String) = p.edit(id, text).let { save.isEnabled }
        assertFalse(save.isEnabled)
        assertTrue(enabledAfter(R.id.editTextBio, "Кофе"))
        // A bio of only spaces counts as empty, which is the unchanged value. A blank display name
        // or a bare "@" login disables save.
        assertFalse(enabledAfter(R.id.editTextBio, "  "))
        assertFalse(enabledAfter(R.id.editTextDisplayName, " "))
        assertTrue(enabledAfter(R.id.editTextDisplayName, "Алиса"))
        assertFalse(enabledAfter(R.id.editTextUsername, "@"))
        // "ALICE" normalises to the current login. Once the display name is restored as well,
        // nothing differs from the saved profile.
        p.edit(R.id.editTextUsername, "ALICE")
        assertFalse(enabledAfter(R.id.editTextDisplayName, "Алиса Смирнова"))
        val cell = p.findViewById<ViewGroup>(R.id.colorGrid).getChildAt(3)
        // Tapping the same colour cell a second time returns the screen to the unchanged state.
        cell.performClick()
        assertTrue(save.isEnabled)
        cell.performClick()
        assertFalse(save.isEnabled)
        // Selecting badge 0 is a change. Selecting badge 1 brings the state back to unchanged.
        badges.getChildAt(0).performClick()
        assertTrue(save.isEnabled)
        badges.getChildAt(1).performClick()
        assertFalse(save.isEnabled)

        val rule = "Логин: латиница, цифры и _, от 4 до 50 символов"
        // Invalid cases: "abc" is one character short of the minimum of 4, "bad-name" contains a
        // hyphen, and the name and bio are each one character over their limits.
        val cases = listOf(
            Triple(R.id.editTextUsername, "abc", rule), Triple(R.id.editTextUsername, "bad-name", rule),
            Triple(R.id.editTextDisplayName, "Я".repeat(51), "Имя не длиннее 50 символов"),
            Triple(R.id.editTextBio, "б".repeat(201), "О себе не длиннее 200 символов")
        )
        // Each case restores a valid login and name first, so only the field under test is
        // invalid. Clicking save shows that field's rule as a toast and leaves save enabled.
        for ((id, value, message) in cases) {
            p.edit(R.id.editTextUsername, "alice")
            p.edit(R.id.editTextDisplayName, "Алиса Смирнова")
            p.edit(id, value)
            save.performClick()
            assertEquals(message, toast())
            assertTrue(save.isEnabled)
        }
        // None of the refused saves reached the server.
        assertEquals("alice" to "Алиса Смирнова", server(SessionManager(app).getToken()).let { it.username to it.displayName })
    }

    @Test
    fun profileColorHelperParsesAndNormalises() {
        val h = ProfileColorHelper
        // baseHex trims the value, strips "solid:" and keeps the letter case. Only # followed by
        // six hex digits is accepted, so short, eight-digit, named and null values give "".
        assertEquals(listOf("#ff6b6b", "#4D96FF", "", "", "", ""),
            listOf(" solid:#ff6b6b ", "#4D96FF", "#FFF", "#FF6B6B80", "solid:red", null).map { h.baseHex(it) })
        // isFlat requires the "solid:" prefix, in any case, followed by a valid six-digit hex. A
        // bare hex or a short hex is not flat.
        assertEquals(listOf(true, true, false, false),
            listOf("solid:#4d96ff", "SOLID:#4D96FF", "#4D96FF", "solid:#12").map { h.isFlat(it) })
        // explicitHex keeps the prefix and upper-cases the digits. It returns "" for "#b388ff",
        // just as for junk or null.
        assertEquals(listOf("solid:#FF6B6B", "#4D96FF", "", "", ""),
            listOf("solid:#ff6b6b", "#4d96ff", "#b388ff", "junk", null).map { h.explicitHex(it) })
        // parse gives the colour int for a valid value and null for a name or a five-digit hex.
        assertEquals(listOf(Color.RED, Color.BLUE, null, null),
            listOf("solid:#FF0000", "#0000ff", "red", "#12345").map { h.parse(it) })
        // isUnset treats null, blank and "#b388ff" as no colour chosen.
        assertEquals(listOf(true, true, true, false), listOf(null, " ", "#b388ff", "#FF6B6B").map { h.isUnset(it) })
    }

    @Test
    fun settingsCardShowsTheCacheThenTheServerAndRowsOpenTheirScreens() {
        // 86,400,000 ms is one day, so this is 400 days after the epoch.
        val cachedAt = 86_400_000L * 400
        val s = signIn("alice").apply { saveDisplayName("Алиса (кэш)"); saveCreatedAt(cachedAt); saveEquippedBadge("tester") }
        connectApp()
        // Only create has run here, so the card must already show the cached session values before
        // any server reply.
        val controller = controller(SettingsActivity::class.java).create()
        val a = controller.get()
        val badges = a.findViewById<ViewGroup>(R.id.badgeContainer)
        // Cached values use the "В числе участников с" wording before the date.
        assertEquals(listOf("Алиса (кэш)", "@alice", "В числе участников с " + date(cachedAt)),
            listOf(R.id.tvUserName, R.id.tvUserUsername, R.id.tvUserRegisteredAt).map { a.text(it) })
        assertEquals(listOf(R.drawable.ic_badge_tester), badges.badgeIcons())
        // After resume the server profile replaces the cached one. It uses the "С нами с" wording,
        // switches the badge to verified and writes the date and badge back to the session.
        controller.start().postCreate(null).resume().visible()
        waitUntil(message = "server profile") { a.text(R.id.tvUserName) == "Алиса Смирнова" }
        assertEquals("С нами с " + date(1704067200000), a.text(R.id.tvUserRegisteredAt))
        assertEquals(listOf(R.drawable.ic_badge_verified), badges.badgeIcons())
        assertEquals(1704067200000 to "verified", s.getCreatedAt() to s.getEquippedBadge())

        // Clicks a row and returns the intent it started.
        fun opened(row: Int): Intent = a.findViewById<View>(row).performClick().let { shadowOf(a).nextStartedActivity }
        assertEquals(PrivacyActivity::class.java.name, opened(R.id.rowPrivacy).component!!.className)
        assertEquals(ProfileActivity::class.java.name, opened(R.id.profileCard).component!!.className)
        val plus = opened(R.id.rowPlus)
        val bolts = opened(R.id.rowBuyBolts)
        assertEquals(listOf(MessAppPlusActivity::class.java.name, MessAppPlusActivity::class.java.name),
            listOf(plus, bolts).map { it.component!!.className })
        // Plus opens without FOCUS, while buying bolts passes FOCUS "bolts" to the same screen.
        assertEquals(null to "bolts", plus.getStringExtra("FOCUS") to bolts.getStringExtra("FOCUS"))
        val legal = listOf(R.id.rowLegalPrivacy, R.id.rowLegalTerms, R.id.rowLegalSupport).map { opened(it) }
        assertEquals(List(3) { LegalActivity::class.java.name }, legal.map { it.component!!.className })
        assertEquals(listOf("privacy", "terms", "support"), legal.map { it.getStringExtra(LegalActivity.EXTRA_DOC) })
        // About opens a dialog titled MessApp whose message starts with the version line.
        a.findViewById<View>(R.id.rowAbout).performClick()
        assertEquals("MessApp", dialogTitle())
        assertTrue((ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)).text.startsWith("Версия 1.5"))
    }

    @Test
    fun privacySwitchesLoadFromTheServerAndSaveEachToggle() {
        val s = signIn("carol")
        connectApp()
        val a = open(PrivacyActivity::class.java)
        val lastSeen = a.findViewById<MaterialSwitch>(R.id.swShowLastSeen)
        val badges = a.findViewById<MaterialSwitch>(R.id.swShowBadges)
        // The badges switch turning on marks the server values as loaded. Carol's last-seen
        // setting arrives off.
        waitUntil(message = "loaded") { badges.isChecked }
        assertFalse(lastSeen.isChecked)
        // Each toggle is saved on its own. The badges setting is also stored in the session
        // preferences under "show_badges".
        lastSeen.performClick()
        waitUntil(message = "last seen saved") { server(s.getToken()).showLastSeen == true }
        badges.performClick()
        waitUntil(message = "badges saved") { server(s.getToken()).showBadges == false }
        waitUntil { !app.getSharedPreferences("messapp_session", 0).getBoolean("show_badges", true) }
    }

    @Test
    fun aRefusedPrivacyChangeFlipsBackWithItsMessage() {
        val s = signIn("carol")
        val token = s.getToken()
        connectApp()
        val a = open(PrivacyActivity::class.java)
        val lastSeen = a.findViewById<MaterialSwitch>(R.id.swShowLastSeen)
        val badges = a.findViewById<MaterialSwitch>(R.id.swShowBadges)
        waitUntil(message = "loaded") { badges.isChecked }
        // Replacing the token locally makes the server refuse the next privacy changes.
        s.saveToken("expired")
        lastSeen.performClick()
        // A refused change shows the server's "Сессия истекла" message and flips the switch back.
        waitUntil(message = "last seen reverted") { toast() == "Сессия истекла" && !lastSeen.isChecked }
        badges.performClick()
        // A second toast, with the badges switch back on, shows the second refusal was handled the
        // same way.
        waitUntil(message = "badges reverted") { ShadowToast.shownToastCount() == 2 && badges.isChecked }
        // The default passed here is false, so reading true means the preference was written back
        // as true after the revert.
        assertTrue(app.getSharedPreferences("messapp_session", 0).getBoolean("show_badges", false))
        assertEquals(false to true, server(token).let { it.showLastSeen to it.showBadges })
        // With the real token restored, a toggle saves again without a new toast. This shows the
        // switch still saves after being flipped back.
        s.saveToken(token!!)
        lastSeen.performClick()
        waitUntil(message = "rewired") { server(token).showLastSeen == true }
        assertEquals(2, ShadowToast.shownToastCount())
    }

    @Test
    fun legalPageLoadsFromAssetsSendsLinksOutAndBackWalksHistory() {
        val a = open(LegalActivity::class.java, Intent(app, LegalActivity::class.java).putExtra(LegalActivity.EXTRA_DOC, "terms"))
        val web = a.findViewById<WebView>(R.id.legalWebView)
        val shadow = shadowOf(web)
        // The asset URL carries the light theme and the embedded flag as query parameters.
        assertEquals("file:///android_asset/legal/terms.html?theme=light&embedded=1", shadow.lastLoadedUrl)
        assertEquals("Пользовательское соглашение", a.text(R.id.titleText))
        // Opening the other two documents throws if their assets are missing.
        for (doc in listOf("privacy", "support")) app.assets.open("legal/$doc.html").close()
        val html = app.assets.open("legal/terms.html").reader().readText()
        // The page carries CSS for both the embedded and the dark-theme modes. In the light theme,
        // the script run on page finish adds 'embedded' but not 'theme-dark'.
        assertTrue(".embedded" in html && ".theme-dark" in html)
        shadow.webViewClient.onPageFinished(web, shadow.lastLoadedUrl)
        assertTrue("'embedded'" in shadow.lastEvaluatedJavascript && "'theme-dark'" !in shadow.lastEvaluatedJavascript)

        // A minimal main-frame GET request with a user gesture, enough for
        // shouldOverrideUrlLoading.
        fun request(url: String) = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // The first https link in the page is sent out as ACTION_VIEW and not loaded in the
        // WebView. Links to local assets stay in the WebView.
        val link = Regex("href=\"(https://[^\"]+)\"").find(html)!!.groupValues[1]
        assertTrue(shadow.webViewClient.shouldOverrideUrlLoading(web, request(link)))
        val out = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to Uri.parse(link), out.action to out.data)
        assertFalse(shadow.webViewClient.shouldOverrideUrlLoading(web, request("file:///android_asset/legal/privacy.html")))

        // With two history entries, back calls goBack on the WebView and keeps the activity. The
        // next back finishes the activity.
        shadow.pushEntryToHistory(shadow.lastLoadedUrl)
        shadow.pushEntryToHistory("file:///android_asset/legal/privacy.html")
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadow.goBackInvocations)
        assertFalse(a.isFinishing)
        a.onBackPressedDispatcher.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test
    fun plusCardsOpenTwoDialogsAndOneOutsideLink() {
        val a = open(MessAppPlusActivity::class.java)
        // The bolts and premium cards each open a dialog and start no activity.
        a.findViewById<View>(R.id.cardBolts).performClick()
        assertEquals("Молнии", dialogTitle())
        a.findViewById<View>(R.id.cardPremium).performClick()
        assertEquals("MessApp Plus", dialogTitle())
        assertEquals(null, shadowOf(a).nextStartedActivity)
        // The more card starts an outside ACTION_VIEW for the product URL.
        a.findViewById<View>(R.id.cardMore).performClick()
        val out = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to Uri.parse("https://product.example/"), out.action to out.data)
    }
}
