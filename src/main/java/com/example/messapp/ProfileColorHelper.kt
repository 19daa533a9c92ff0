/*
 * Turns stored profile color strings, either "#RRGGBB" or the same with the "solid:" prefix, into
 * color ints, and derives the colors a profile needs from them: a header tone, a readable text
 * color, tints and a four-stop gradient. Strings go through baseHex first, and isFlat,
 * explicitHex, parse and explicitOrNull all build on it. premiumGradient either takes fixed stops
 * from the table or derives them in HSL, and in both cases passes them through soften. The object
 * keeps no mutable state, so every call is independent.
 */
package com.example.messapp

import android.graphics.Color
import android.view.View
import com.google.android.material.color.MaterialColors
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

object ProfileColorHelper {

    const val DEFAULT_COLOR_HEX = "#B388FF"
    const val SOLID_PREFIX = "solid:"

    /**
     * Each hex is listed twice, with and without the solid prefix, so both forms can be offered;
     * explicitHex keeps that difference when normalizing.
     */
    val PALETTE = listOf(
        // Flat colors (with the solid: prefix).
        "$SOLID_PREFIX#FF6B6B", "$SOLID_PREFIX#4ECDC4",
        "$SOLID_PREFIX#6BCB77", "$SOLID_PREFIX#4D96FF",
        "$SOLID_PREFIX#FF8C42", "$SOLID_PREFIX#9B59B6",
        "$SOLID_PREFIX#8E8E96",
        // Plain hex keys.
        "#FF6B6B", "#4ECDC4", "#6BCB77", "#4D96FF",
        "#FF8C42", "#9B59B6", "#8E8E96",
    )

    // Ключ — непрозрачный ARGB базового цвета, значение — 4 стопа градиента.
    private val PREMIUM_GRADIENTS: Map<Int, IntArray> = mapOf(
        0xFFFF6B6B.toInt() to intArrayOf(0xFFFFB3A7.toInt(), 0xFFFF6B6B.toInt(), 0xFFF0508A.toInt(), 0xFFB02E5E.toInt()),
        0xFF4ECDC4.toInt() to intArrayOf(0xFF8FF0E4.toInt(), 0xFF4ECDC4.toInt(), 0xFF2EA3B8.toInt(), 0xFF146C8A.toInt()),
        0xFF6BCB77.toInt() to intArrayOf(0xFFB6ECB0.toInt(), 0xFF6BCB77.toInt(), 0xFF2FA96B.toInt(), 0xFF146B4A.toInt()),
        0xFF4D96FF.toInt() to intArrayOf(0xFFA8D0FF.toInt(), 0xFF4D96FF.toInt(), 0xFF6C5CE7.toInt(), 0xFF3B2B8F.toInt()),
        0xFFFF8C42.toInt() to intArrayOf(0xFFFFC59E.toInt(), 0xFFFF8C42.toInt(), 0xFFF25C3D.toInt(), 0xFFB02A1F.toInt()),
        0xFF9B59B6.toInt() to intArrayOf(0xFFD9B3E8.toInt(), 0xFF9B59B6.toInt(), 0xFFD4468F.toInt(), 0xFF6C2D6E.toInt()),
        0xFF8E8E96.toInt() to intArrayOf(0xFFC9C9D1.toInt(), 0xFF8E8E96.toInt(), 0xFF70707B.toInt(), 0xFF4C4C55.toInt()),
        0xFF1ABC9C.toInt() to intArrayOf(0xFF8FF0DD.toInt(), 0xFF1ABC9C.toInt(), 0xFF128FA3.toInt(), 0xFF0B5C6B.toInt()),
        0xFFE74C3C.toInt() to intArrayOf(0xFFFFB3A3.toInt(), 0xFFE74C3C.toInt(), 0xFFD6336C.toInt(), 0xFF8E1B2E.toInt()),
        0xFF3498DB.toInt() to intArrayOf(0xFFA6D4F7.toInt(), 0xFF3498DB.toInt(), 0xFF4D6DF3.toInt(), 0xFF26368F.toInt()),
    )

    fun isUnset(value: String?): Boolean =
        value.isNullOrBlank() || value.equals(DEFAULT_COLOR_HEX, ignoreCase = true)

    /** #RRGGBB из «#hex» или «solid:#hex»; иначе пусто. */
    fun baseHex(value: String?): String {
        // Input is trimmed before the prefix check, so " solid:#ff6b6b " is still recognized.
        val raw = value?.trim().orEmpty()
        val payload = if (raw.startsWith(SOLID_PREFIX, ignoreCase = true)) {
            raw.substring(SOLID_PREFIX.length)
        } else {
            raw
        }
        // Exactly six hex digits are accepted: "#FFF" and eight-digit ARGB strings both give "",
        // as do null and unprefixed garbage.
        return payload.takeIf { it.matches(Regex("^#[0-9a-fA-F]{6}$")) }.orEmpty()
    }

    /**
     * A prefix followed by an invalid hex, such as "solid:#12", is not flat.
     */
    fun isFlat(value: String?): Boolean {
        val raw = value?.trim().orEmpty()
        return raw.startsWith(SOLID_PREFIX, ignoreCase = true) && baseHex(value).isNotEmpty()
    }

    /**
     * "solid:#ff6b6b" becomes "solid:#FF6B6B" and "#4d96ff" becomes "#4D96FF", while the default
     * color or an unparsable value gives "".
     */
    fun explicitHex(value: String?): String {
        val base = baseHex(value)
        if (base.isEmpty() || isUnset(value)) return ""
        val upper = base.uppercase()
        return if (isFlat(value)) "$SOLID_PREFIX$upper" else upper
    }

    /** header color из 4-стопного градиента. */
    fun telegramHeader(stops: IntArray): Int = mix(stops[1], Color.BLACK, 0.3f)

    /**
     * runCatching turns a parseColor failure into null, and an empty baseHex also gives null.
     * Since baseHex keeps only six digits, the result is always opaque.
     */
    fun parse(value: String?): Int? = runCatching {
        val base = baseHex(value)
        if (base.isEmpty()) null else Color.parseColor(base)
    }.getOrNull()

    /**
     * Like parse, but also maps null, blank and the default hex to null.
     */
    fun explicitOrNull(value: String?): Int? = if (isUnset(value)) null else parse(value)

    fun surface(view: View): Int {
        return MaterialColors.getColor(view, com.google.android.material.R.attr.colorSurface)
    }

    fun onSurface(view: View): Int {
        return MaterialColors.getColor(view, com.google.android.material.R.attr.colorOnSurface)
    }

    /**
     * The surface moved 5% toward onSurface, a barely visible tint in either theme.
     */
    fun placeholderSurface(view: View): Int {
        return mix(surface(view), onSurface(view), 0.05f)
    }

    /**
     * Compares the WCAG contrast ratio of white, 1.05/(L+0.05), with that of black, (L+0.05)/0.05.
     * For luminance 0.2, white gives 4.2 and black gives 5, so BLACK wins; ties also pick BLACK.
     */
    fun contrastOnColor(background: Int): Int {
        val bgL = Color.luminance(background) + 0.05
        val white = 1.05 / bgL
        val black = bgL / 0.05
        return if (black >= white) Color.BLACK else Color.WHITE
    }

    /**
     * Moves each channel toward 255 by amount and keeps alpha: red 100 with 0.22 becomes
     * 100+155·0.22=134.1, truncated to 134.
     */
    fun highlight(color: Int, amount: Float = 0.22f): Int {
        return Color.argb(
            Color.alpha(color),
            (Color.red(color) + (255 - Color.red(color)) * amount).toInt().coerceIn(0, 255),
            (Color.green(color) + (255 - Color.green(color)) * amount).toInt().coerceIn(0, 255),
            (Color.blue(color) + (255 - Color.blue(color)) * amount).toInt().coerceIn(0, 255),
        )
    }

    /**
     * Darkens by scaling HSV value only, so hue and saturation are kept; factor above 1 brightens
     * up to the clamp.
     */
    fun shade(color: Int, factor: Float = 0.78f): Int {
        val hsv = FloatArray(3)
        Color.colorToHSV(color, hsv)
        hsv[2] = (hsv[2] * factor).coerceIn(0f, 1f)
        return Color.HSVToColor(Color.alpha(color), hsv)
    }

    /** Смешение двух цветов (t=0 → a, t=1 → b). */
    fun mix(a: Int, b: Int, t: Float): Int {
        // Linear blend per 8-bit channel, truncated and clamped. Black mixed with white at t=0.3
        // gives 76 per channel.
        fun ch(shift: Int) = (((a shr shift) and 0xFF) * (1f - t) +
            ((b shr shift) and 0xFF) * t).toInt().coerceIn(0, 255)
        // Alpha is always forced to 0xFF, so the result is opaque whatever the inputs' alpha.
        return (0xFF shl 24) or (ch(16) shl 16) or (ch(8) shl 8) or ch(0)
    }

    /**
     * Keeps the base stop as is and pulls the others toward base: stops 0 and 3 halfway, stop 2 by
     * 40%, which narrows the gradient's range.
     */
    private fun soften(stops: IntArray, base: Int): IntArray =
        intArrayOf(
            mix(stops[0], base, 0.5f),
            stops[1],
            mix(stops[2], base, 0.4f),
            mix(stops[3], base, 0.5f),
        )

    fun premiumGradient(color: Int): IntArray {
        // The lookup needs an exact int match, alpha included, so only opaque colors like those
        // from parse can hit the table.
        PREMIUM_GRADIENTS[color]?.let { return soften(it, color) }
        val stops = IntArray(4)
        val hsl = toHsl(color)
        val h = hsl[0]
        val s = hsl[1]
        val l = hsl[2]
        // Offsets are in degrees and percent points. Stop 0 turns hue back 26° and lightens by 22,
        // and the later stops turn hue forward and darken; fromHsl wraps and clamps the results.
        stops[0] = fromHsl(h - 26f, s + 2f, l + 22f)
        stops[1] = color
        stops[2] = fromHsl(h + 18f, s, l - 12f)
        stops[3] = fromHsl(h + 36f, s - 4f, l - 28f)
        return soften(stops, color)
    }

    /**
     * Returns hue in degrees [0,360) and saturation and lightness as percentages 0–100, the units
     * premiumGradient's offsets assume.
     */
    private fun toHsl(color: Int): FloatArray {
        val r = Color.red(color) / 255f
        val g = Color.green(color) / 255f
        val b = Color.blue(color) / 255f
        val max = max(r, max(g, b))
        val min = min(r, min(g, b))
        val l = (max + min) / 2f
        var h = 0f
        var s = 0f
        // Greys (max == min) keep hue and saturation 0 and return only lightness.
        if (max != min) {
            val d = max - min
            s = d / (if (l > 0.5f) 2f - max - min else max + min)
            h = when (max) {
                // Adding 6 when g < b keeps the red-sector hue non-negative before scaling by 60.
                r -> (g - b) / d + if (g < b) 6f else 0f
                g -> (b - r) / d + 2f
                else -> (r - g) / d + 4f
            } * 60f
        }
        return floatArrayOf(h, s * 100f, l * 100f)
    }

    private fun fromHsl(h0: Float, s0: Float, l0: Float): Int {
        // Kotlin's % keeps the sign, so -16 becomes 344 only through the following add.
        var h = h0 % 360f
        if (h < 0f) h += 360f
        val s = s0.coerceIn(0f, 100f) / 100f
        val l = l0.coerceIn(0f, 100f) / 100f
        val c = (1f - abs(2f * l - 1f)) * s
        val x = c * (1f - abs((h / 60f) % 2f - 1f))
        val m = l - c / 2f
        // Picks the 60° hue sector to place chroma c and intermediate x on the right channels.
        val (r, g, b) = when {
            h < 60f -> Triple(c, x, 0f)
            h < 120f -> Triple(x, c, 0f)
            h < 180f -> Triple(0f, c, x)
            h < 240f -> Triple(0f, x, c)
            h < 300f -> Triple(x, 0f, c)
            else -> Triple(c, 0f, x)
        }
        // Adding m lifts all channels to the target lightness; rounding and clamping keep float
        // error within 0–255.
        val r8 = ((r + m) * 255f).roundToInt().coerceIn(0, 255)
        val g8 = ((g + m) * 255f).roundToInt().coerceIn(0, 255)
        val b8 = ((b + m) * 255f).roundToInt().coerceIn(0, 255)
        return Color.rgb(r8, g8, b8)
    }
}
