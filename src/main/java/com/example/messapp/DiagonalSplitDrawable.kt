/*
 * Draws a circle filling the smaller side of its bounds, with one color on the top-left half and
 * another on the bottom-right half. A thin stroked seam separates the two halves. Alpha and color
 * filter apply to the fill paint and trigger a redraw.
 */
package com.example.messapp

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/** Круг: верхняя левая половина - startColor, нижняя правая - endColor, по диагонали шов. */
class DiagonalSplitDrawable(
    private val startColor: Int,
    private val endColor: Int,
) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val seamPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 1.5f
        // The seam color comes from ProfileColorHelper.mix applied to both fill colors at 0.5f.
        color = ProfileColorHelper.mix(startColor, endColor, 0.5f)
    }

    override fun draw(canvas: Canvas) {
        val b = bounds
        if (b.isEmpty) return
        val cx = b.exactCenterX()
        val cy = b.exactCenterY()
        // The radius uses the shorter side, so 100x60 bounds give a radius of 30, centered in the
        // rectangle.
        val radius = minOf(b.width(), b.height()) / 2f
        if (radius <= 0f) return

        paint.color = startColor
        canvas.drawCircle(cx, cy, radius, paint)

        val circleClip = Path().apply {
            addCircle(cx, cy, radius, Path.Direction.CW)
        }
        // The triangle spans the bounds' top-right, bottom-right and bottom-left corners, so its
        // hypotenuse runs corner to corner; on non-square bounds the split is not at 45 degrees.
        val split = Path().apply {
            moveTo(b.right.toFloat(), b.top.toFloat())
            lineTo(b.right.toFloat(), b.bottom.toFloat())
            lineTo(b.left.toFloat(), b.bottom.toFloat())
            close()
        }
        // Saving first keeps the circular clip confined to this call, and restore removes it for
        // whatever draws next.
        canvas.save()
        canvas.clipPath(circleClip)
        paint.color = endColor
        canvas.drawPath(split, paint)
        canvas.drawLine(
            b.right.toFloat(),
            b.top.toFloat(),
            b.left.toFloat(),
            b.bottom.toFloat(),
            seamPaint,
        )
        canvas.restore()
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

    /**
     * Reported as translucent because the area outside the circle stays transparent.
     */
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
