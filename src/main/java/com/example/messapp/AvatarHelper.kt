/*
 * Builds avatar images for user and group views. When a URL is given it loads the remote picture.
 * Otherwise it draws a square bitmap filled with a colour picked from the username hash, with one
 * white initial on it. The load methods turn relative paths into full URLs and enqueue a Coil
 * request into the view. On a load error they fall back to the letter bitmap, which is also
 * delivered through Coil rather than set on the view directly. Group variants reuse the same path
 * with a colour key built from the group id.
 */
package com.example.messapp

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface

import com.google.android.material.imageview.ShapeableImageView

object AvatarHelper {

    private const val BASE_URL = "https://chat-server.example"

    private val COLORS = intArrayOf(
        0xFFE57373.toInt(), 0xFFF06292.toInt(), 0xFFBA68C8.toInt(),
        0xFF9575CD.toInt(), 0xFF7986CB.toInt(), 0xFF64B5F6.toInt(),
        0xFF4FC3F7.toInt(), 0xFF4DD0E1.toInt(), 0xFF4DB6AC.toInt(),
        0xFF81C784.toInt(), 0xFFAED581.toInt(), 0xFFFFF176.toInt(),
        0xFFFFD54F.toInt(), 0xFFFFB74D.toInt(), 0xFFFF8A65.toInt(),
        0xFFA1887F.toInt(), 0xFF90A4AE.toInt()
    )

    /**
     * Lowercasing first gives "Alice" and "alice" the same colour; every blank name gets the first
     * palette entry.
     */
    fun colorFor(username: String): Int {
        if (username.isBlank()) return COLORS[0]
        val hash = username.lowercase().hashCode()
        // hashCode can be negative and Kotlin's % keeps the sign, so the size is added back: a
        // hash of -5 with 17 colours gives -5 + 17 = 12, then 12 % 17 = 12.
        val index = ((hash % COLORS.size) + COLORS.size) % COLORS.size
        return COLORS[index]
    }

    fun initialFor(displayName: String, fallback: String = "?"): String {
        val trimmed = displayName.trim()
        if (trimmed.isEmpty()) return fallback

        // Works on code points so that a character outside the basic plane, such as an emoji,
        // stays whole instead of being split into a surrogate half.
        val first = String(Character.toChars(trimmed.codePointAt(0)))
        val firstIsLetterOrDigit = Character.isLetterOrDigit(trimmed.codePointAt(0))
        // A leading symbol or emoji is returned as it is, without uppercasing.
        if (!firstIsLetterOrDigit) return first

        var i = 0
        while (i < trimmed.length) {
            val cp = trimmed.codePointAt(i)
            if (Character.isLetterOrDigit(cp)) {
                return String(Character.toChars(cp)).uppercase()
            }
            i += Character.charCount(cp)
        }
        return fallback
    }

    fun generateLetterBitmap(username: String, displayName: String): Bitmap {
        val size = 200
        val color = colorFor(username)
        // Used when the display name is blank: the username's first character in uppercase, or "?"
        // for an empty username.
        val fallbackSource = username.firstOrNull()?.toString()?.uppercase() ?: "?"
        val initial = initialFor(displayName, fallbackSource)

        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(color)

        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = Color.WHITE
            textSize = size * 0.55f
            textAlign = Paint.Align.CENTER
            typeface = Typeface.DEFAULT_BOLD
        }

        val x = size / 2f
        // Baseline for vertical centring: ascent is negative and descent positive, so with ascent
        // -100 and descent 25, y = 100 + 37.5 = 137.5.
        val y = size / 2f - (paint.fontMetrics.ascent + paint.fontMetrics.descent) / 2f
        canvas.drawText(initial, x, y, paint)

        return bmp
    }

    fun setLetterAvatar(
        view: ShapeableImageView,
        username: String,
        displayName: String
    ) {
        val bitmap = generateLetterBitmap(username, displayName)
        val loader = coil.Coil.imageLoader(view.context)
        val request = coil.request.ImageRequest.Builder(view.context)
            .data(bitmap)
            .target(view)
            .build()
        loader.enqueue(request)
    }

    fun loadAvatar(
        view: ShapeableImageView,
        username: String,
        displayName: String,
        avatarUrl: String?
    ) {
        if (avatarUrl.isNullOrBlank()) {
            setLetterAvatar(view, username, displayName)
            return
        }

        // Any value starting with "http", https included, is used unchanged; a relative path such
        // as /avatars/1.png is appended to the server base.
        val fullUrl = if (avatarUrl.startsWith("http")) avatarUrl else "$BASE_URL$avatarUrl"

        val loader = coil.Coil.imageLoader(view.context)
        val request = coil.request.ImageRequest.Builder(view.context)
            .data(fullUrl)
            .target(view)
            .listener(
                onError = { _, _ ->
                    // При ошибке загрузки — показываем букву
                    setLetterAvatar(view, username, displayName)
                }
            )
            .build()
        loader.enqueue(request)
    }

    fun setGroupAvatar(
        view: ShapeableImageView,
        groupId: Long,
        groupName: String
    ) {
        // Для групп используем id в качестве "username" для стабильного цвета
        setLetterAvatar(view, "group_$groupId", groupName)
    }

    fun loadGroupAvatar(
        view: ShapeableImageView,
        groupId: Long,
        groupName: String,
        avatarUrl: String?
    ) {
        if (avatarUrl.isNullOrBlank()) {
            setGroupAvatar(view, groupId, groupName)
            return
        }

        val fullUrl = if (avatarUrl.startsWith("http")) avatarUrl else "$BASE_URL$avatarUrl"

        val loader = coil.Coil.imageLoader(view.context)
        val request = coil.request.ImageRequest.Builder(view.context)
            .data(fullUrl)
            .target(view)
            .listener(
                onError = { _, _ ->
                    setGroupAvatar(view, groupId, groupName)
                }
            )
            .build()
        loader.enqueue(request)
    }
}
