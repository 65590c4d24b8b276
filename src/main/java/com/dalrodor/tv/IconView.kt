/*
 * Draws one of six media-control glyphs centred in the view, sized from the smaller of width and
 * height so each glyph keeps its proportions. A single Paint is shared by every shape, so each
 * branch of onDraw sets the style, and where needed the stroke width or text size, before it
 * draws. setType changes the glyph and asks for a redraw.
 */
package com.dalrodor.tv

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.view.View

/** Dibuixa les icones de reproductor amb formes pròpies (play, pausa, rewind…)
 *  amb un Paint únic. */
class IconView(ctx: Context, private var type: Int, color: Int) : View(ctx) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        textAlign = Paint.Align.CENTER
        typeface = Typeface.DEFAULT_BOLD
    }

    /**
     * Redraws only when the glyph actually changes.
     */
    fun setType(t: Int) { if (t != type) { type = t; invalidate() } }

    companion object {
        const val PLAY = 0
        const val PAUSE = 1
        const val REW = 2    // retrocedir (enrere)
        const val FWD = 3    // avançar (endavant)
        const val DOWN = 4   // fletxa avall
        const val UP = 5     // fletxa amunt
    }

    override fun onDraw(c: Canvas) {
        // Example: a 200x120 view gives s=120, so the play triangle runs from cx-21.6 to its tip
        // at cx+36.
        val s = minOf(width, height).toFloat()
        val cx = width / 2f
        val cy = height / 2f
        when (type) {
            PLAY -> {
                // The style is set here because the previous glyph may have left the shared paint
                // in STROKE.
                paint.style = Paint.Style.FILL
                val p = Path()
                val half = s * 0.18f
                p.moveTo(cx - half, cy - s * 0.28f)
                p.lineTo(cx + s * 0.30f, cy)
                p.lineTo(cx - half, cy + s * 0.28f)
                p.close()
                c.drawPath(p, paint)
            }
            PAUSE -> {
                paint.style = Paint.Style.FILL
                val w = s * 0.14f
                val h = s * 0.52f
                // The bars span cx-0.20s to cx-0.06s and cx+0.06s to cx+0.20s, which leaves a
                // 0.12s gap centred on cx.
                val r = RectF(cx - s * 0.20f, cy - h / 2, cx - s * 0.20f + w, cy + h / 2)
                c.drawRoundRect(r, w / 3, w / 3, paint)
                val r2 = RectF(cx + s * 0.06f, cy - h / 2, cx + s * 0.06f + w, cy + h / 2)
                c.drawRoundRect(r2, w / 3, w / 3, paint)
            }
            REW, FWD -> {
                val r = RectF(cx - s * 0.4f, cy - s * 0.4f, cx + s * 0.4f, cy + s * 0.4f)
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = s * 0.075f
                // REW starts at -75° and sweeps 300° clockwise. FWD mirrors it, starting at -105°
                // and sweeping counter-clockwise. Either way a 60° gap stays open near the top for
                // the arrowhead.
                c.drawArc(r, if (type == REW) -75f else -105f, if (type == REW) 300f else -300f, false, paint)
                paint.style = Paint.Style.FILL
                // The sign mirrors the arrowhead, so REW's tip points left at cx-0.14s and FWD's
                // points right.
                val sign = if (type == REW) -1f else 1f
                val tri = Path()
                tri.moveTo(cx + sign * s * 0.14f, cy - s * 0.4f)
                tri.lineTo(cx - sign * s * 0.02f, cy - s * 0.4f - s * 0.11f)
                tri.lineTo(cx - sign * s * 0.02f, cy - s * 0.4f + s * 0.11f)
                tri.close()
                c.drawPath(tri, paint)
                paint.textSize = s * 0.3f
                // The text is drawn from its baseline, so dropping it by 0.36 of the text size
                // roughly centres the digits vertically.
                c.drawText(if (type == REW) "10" else "30", cx, cy + paint.textSize * 0.36f, paint)
            }
            UP, DOWN -> {
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = s * 0.11f
                val tri = Path()
                val half = s * 0.30f
                // UP puts the apex above the centre and the ends below it, and DOWN swaps them.
                // The open path is stroked, which gives a chevron rather than a filled triangle.
                val yt = if (type == UP) cy - s * 0.16f else cy + s * 0.16f
                val yb = if (type == UP) cy + s * 0.12f else cy - s * 0.12f
                tri.moveTo(cx - half, yb)
                tri.lineTo(cx, yt)
                tri.lineTo(cx + half, yb)
                c.drawPath(tri, paint)
            }
        }
    }
}
