/*
 * Keeps the signed-in session and the device's look settings in one SharedPreferences file: the
 * token and profile fields that login and validate_token return, the push token, and the dark
 * theme and classic design switches. logout clears the session but keeps the look settings and
 * the push token, which belong to the device rather than to the account.
 */
package com.example.messapp

import android.content.Context

class SessionManager(context: Context) {

    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun getToken(): String? = prefs.getString(KEY_TOKEN, null)
    fun getUsername(): String? = prefs.getString(KEY_USERNAME, null)
    fun getDisplayName(): String? = prefs.getString(KEY_DISPLAY_NAME, null)
    fun getBio(): String? = prefs.getString(KEY_BIO, null)
    fun getProfileColor(): String? = prefs.getString(KEY_PROFILE_COLOR, null)
    /** 0, если дата регистрации неизвестна. */
    fun getCreatedAt(): Long = prefs.getLong(KEY_CREATED_AT, 0L)
    fun getBadges(): List<String> =
        prefs.getString(KEY_BADGES, null)?.split(',')?.filter { it.isNotBlank() } ?: emptyList()
    fun getEquippedBadge(): String? = prefs.getString(KEY_EQUIPPED_BADGE, null)
    fun getFcmToken(): String? = prefs.getString(KEY_FCM_TOKEN, null)
    fun isDarkTheme(): Boolean = prefs.getBoolean(KEY_DARK_THEME, false)
    fun isClassicDesign(): Boolean = prefs.getBoolean(KEY_CLASSIC_DESIGN, false)

    fun saveToken(token: String) = put(KEY_TOKEN, token)
    fun saveUsername(username: String) = put(KEY_USERNAME, username)
    fun saveDisplayName(displayName: String) = put(KEY_DISPLAY_NAME, displayName)
    fun saveBio(bio: String) = put(KEY_BIO, bio)
    fun saveProfileColor(color: String) = put(KEY_PROFILE_COLOR, color)
    fun saveCreatedAt(createdAt: Long) = prefs.edit().putLong(KEY_CREATED_AT, createdAt).apply()
    fun saveBadges(badges: List<String>) = put(KEY_BADGES, badges.joinToString(","))
    /** null снимает бейдж. */
    fun saveEquippedBadge(badge: String?) = put(KEY_EQUIPPED_BADGE, badge)
    fun saveShowBadges(show: Boolean) = prefs.edit().putBoolean(KEY_SHOW_BADGES, show).apply()
    fun saveFcmToken(token: String) = put(KEY_FCM_TOKEN, token)
    fun setDarkTheme(dark: Boolean) = prefs.edit().putBoolean(KEY_DARK_THEME, dark).apply()
    fun setClassicDesign(classic: Boolean) = prefs.edit().putBoolean(KEY_CLASSIC_DESIGN, classic).apply()

    /** Выход: стирает сессию и профиль; тема, вид и FCM-токен устройства остаются. */
    fun logout() {
        prefs.edit().apply { SESSION_KEYS.forEach { remove(it) } }.apply()
    }

    private fun put(key: String, value: String?) = prefs.edit().putString(key, value).apply()

    private companion object {
        const val PREFS = "messapp_session"
        const val KEY_TOKEN = "token"
        const val KEY_USERNAME = "username"
        const val KEY_DISPLAY_NAME = "display_name"
        const val KEY_BIO = "bio"
        const val KEY_PROFILE_COLOR = "profile_color"
        const val KEY_CREATED_AT = "created_at"
        const val KEY_BADGES = "badges"
        const val KEY_EQUIPPED_BADGE = "equipped_badge"
        const val KEY_SHOW_BADGES = "show_badges"
        const val KEY_FCM_TOKEN = "fcm_token"
        const val KEY_DARK_THEME = "dark_theme"
        const val KEY_CLASSIC_DESIGN = "classic_design"
        val SESSION_KEYS = listOf(
            KEY_TOKEN, KEY_USERNAME, KEY_DISPLAY_NAME, KEY_BIO, KEY_PROFILE_COLOR,
            KEY_CREATED_AT, KEY_BADGES, KEY_EQUIPPED_BADGE, KEY_SHOW_BADGES
        )
    }
}
