/*
 * Fills a horizontal layout with one icon per known badge name. Each icon is sized in dp and
 * converted to pixels with the screen density, and unknown names are skipped.
 */
package com.example.messapp

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

object BadgeHelper {

    /** Базовый размер значка в dp */
    var baseSizeDp: Int = 22

    /**
     * Возвращает drawable ресурс для badge-строки или null для неизвестного значка.
     */
    fun iconFor(badge: String): Int? = when (badge) {
        "verified" -> R.drawable.ic_badge_verified
        "tester" -> R.drawable.ic_badge_tester
        "admin" -> R.drawable.ic_badge_admin
        else -> null
    }

    fun renderBadges(
        container: LinearLayout,
        badges: List<String>,
        sizeDp: Int = baseSizeDp
    ) {
        // Cleared first so that repeated calls replace the old icons instead of appending to them.
        container.removeAllViews()
        if (badges.isEmpty()) {
            container.visibility = View.GONE
            return
        }
        container.visibility = View.VISIBLE

        val ctx = container.context
        val density = ctx.resources.displayMetrics.density
        // At density 2.0 the default 22 dp becomes a 44 px square, and the 4 dp start margin
        // becomes 8 px.
        val sizePx = (sizeDp * density).toInt()
        val marginPx = (4 * density).toInt()

        badges.forEach { badge ->
            val iconRes = iconFor(badge) ?: return@forEach
            val iv = ImageView(ctx).apply {
                setImageResource(iconRes)
                layoutParams = LinearLayout.LayoutParams(sizePx, sizePx).apply {
                    marginStart = marginPx
                    gravity = android.view.Gravity.CENTER_VERTICAL
                }
            }
            container.addView(iv)
        }
    }
}
