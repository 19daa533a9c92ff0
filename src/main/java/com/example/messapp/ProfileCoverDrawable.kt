/*
 * Paints a profile header from a gradient array of at least four stops, using stop 1 for the
 * header fill and stop 2 for the edge tint in some cases. draw stacks four layers on one reused
 * Paint: a flat header fill, a faint top-light to bottom-dark wash, an elliptical white glow at
 * the given center, and an optional edge vignette. Each layer sets or clears paint.shader before
 * drawing, so this order must be kept.
 */
package com.example.messapp

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.drawable.Drawable
import kotlin.math.roundToInt

/**
 * Профильная шапка: заливка header-цветом, лёгкий вертикальный градиент,
 * центральный радиальный блик и, опционально, эллиптическая подсветка краёв.
 * [centerXFraction], [centerYFraction] — центр блика в долях ширины и высоты.
 */
class ProfileCoverDrawable(
    private val colors: IntArray,
    private val lightTheme: Boolean,
    private val centerXFraction: Float = 0.5f,
    private val centerYFraction: Float = 0.38f,
    private val edgeHighlight: Boolean = true,
) : Drawable() {

    /**
     * One paint is shared by all layers and by setAlpha and setColorFilter.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun draw(canvas: Canvas) {
        val b = bounds
        // Fewer than four stops would make telegramHeader and colors[2] read out of range, so
        // nothing is drawn.
        if (b.isEmpty || colors.size < 4) return

        val header = ProfileColorHelper.telegramHeader(colors)
        // bright means black text reads better, i.e. the header is light.
        val bright = ProfileColorHelper.contrastOnColor(header) == Color.BLACK

        // Light theme lightens the rim with white, a bright header tints it with stop 2 and a dark
        // header darkens it with black; the strengths grow in that same order.
        val edge = when {
            lightTheme -> Color.WHITE
            bright -> colors[2]
            else -> Color.BLACK
        }
        val edgeStrong = when {
            lightTheme -> 0.22f
            bright -> 0.28f
            else -> 0.36f
        }
        val edgeSoft = when {
            lightTheme -> 0.08f
            bright -> 0.06f
            else -> 0.1f
        }
        val centerLight = when {
            !bright -> 0.24f
            else -> 0.28f
        }

        // The shader must be cleared, or the last layer's gradient from an earlier draw would
        // replace the flat fill.
        paint.shader = null
        // Setting the colour also sets the paint's alpha, so the alpha given to setAlpha is put back.
        val alpha = paint.alpha
        paint.color = header
        paint.alpha = alpha
        canvas.drawRect(b, paint)

        // Vertical wash from 4% white at the top to 10% black at the bottom.
        paint.shader = LinearGradient(
            b.left.toFloat(),
            b.top.toFloat(),
            b.left.toFloat(),
            b.bottom.toFloat(),
            intArrayOf(
                withAlpha(Color.WHITE, 0.04f),
                withAlpha(Color.BLACK, 0.1f),
            ),
            null,
            Shader.TileMode.CLAMP,
        )
        canvas.drawRect(b, paint)

        // Glow fades to transparent at 68% of the radius, so it covers most of the center and
        // leaves the rim alone.
        drawEllipticalRadial(
            canvas = canvas,
            b = b,
            cx = b.left + b.width() * centerXFraction,
            cy = b.top + b.height() * centerYFraction,
            rx = b.width() * 0.72f,
            ry = b.height() * 0.62f,
            colors = intArrayOf(
                withAlpha(Color.WHITE, centerLight),
                withAlpha(Color.WHITE, 0f),
            ),
            positions = floatArrayOf(0f, 0.68f),
        )

        // Clear until 26% of the radius, then ramps to edgeSoft at 54% and edgeStrong at 100%; the
        // center sits 4% higher, clamped to the bounds.
        if (edgeHighlight) {
            drawEllipticalRadial(
                canvas = canvas,
                b = b,
                cx = b.left + b.width() * centerXFraction,
                cy = b.top + b.height() * (centerYFraction - 0.04f).coerceIn(0f, 1f),
                rx = b.width() * 0.88f,
                ry = b.height() * 0.96f,
                colors = intArrayOf(
                    withAlpha(edge, 0f),
                    withAlpha(edge, 0f),
                    withAlpha(edge, edgeSoft),
                    withAlpha(edge, edgeStrong),
                ),
                positions = floatArrayOf(0f, 0.26f, 0.54f, 1f),
            )
        }

        // Leaves the paint without a shader for anyone reusing it.
        paint.shader = null
    }

    private fun drawEllipticalRadial(
        canvas: Canvas,
        b: Rect,
        cx: Float,
        cy: Float,
        rx: Float,
        ry: Float,
        colors: IntArray,
        positions: FloatArray,
    ) {
        // Zero-size bounds would give a zero radius or a division by zero, so the layer is
        // skipped.
        if (rx <= 0f || ry <= 0f) return
        // RadialGradient is circular, so the canvas is scaled on y by ry/rx to make it elliptical.
        // The rect's y coordinates are divided by sy so that after scaling it covers the bounds
        // exactly. For 400×200 with cy 76, rx 288 and ry 124, sy≈0.431 and the top edge -76 maps
        // to -176.5, which scales back to -76.
        val sy = ry / rx
        paint.shader = RadialGradient(
            0f,
            0f,
            rx,
            colors,
            positions,
            Shader.TileMode.CLAMP,
        )
        canvas.save()
        canvas.translate(cx, cy)
        canvas.scale(1f, sy)
        canvas.drawRect(
            b.left - cx,
            (b.top - cy) / sy,
            b.right - cx,
            (b.bottom - cy) / sy,
            paint,
        )
        canvas.restore()
    }

    /**
     * Replaces the alpha outright with fraction·255 rounded, so 0.28 gives 71; the color's own
     * alpha is ignored.
     */
    private fun withAlpha(color: Int, fraction: Float): Int {
        val a = (fraction.coerceIn(0f, 1f) * 255f).roundToInt()
        return Color.argb(a, Color.red(color), Color.green(color), Color.blue(color))
    }

    /**
     * Sets the alpha on the shared paint and requests a redraw.
     */
    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

    /**
     * Reported as translucent because the glow and wash layers draw with partial alpha.
     */
    @Suppress("OVERRIDE_DEPRECATION")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
