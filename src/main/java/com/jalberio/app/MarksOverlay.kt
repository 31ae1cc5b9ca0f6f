package com.jalberio.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.PointF
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import org.json.JSONObject

/**
 * Marcas del técnico (trazos y puntero) en una ventana sobre las demás apps mientras dura la
 * sesión. Las coordenadas llegan como fracciones (0..1) de la pantalla.
 */
object MarksOverlay {
    internal val strokes = ArrayList<FloatArray>()
    internal var ptr: PointF? = null
    private var view: View? = null

    /** ¿Puede la app dibujar sobre otras apps? */
    fun canShow(ctx: Context) = Settings.canDrawOverlays(ctx)

    /** Pone la ventana de marcas (si hay permiso y no estaba), con las marcas que ya hubiera. */
    fun show(ctx: Context) {
        if (view != null || !canShow(ctx)) return
        val v = MarksView(ctx)
        val lp = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
            PixelFormat.TRANSLUCENT)
        ctx.getSystemService(WindowManager::class.java).addView(v, lp)
        view = v
    }

    /** Quita la ventana y olvida las marcas (fin de la sesión). */
    fun hide() {
        view?.let { it.context.getSystemService(WindowManager::class.java).removeView(it) }
        view = null
        strokes.clear(); ptr = null
    }

    /** Un mensaje del técnico: stroke, ptr o clear. */
    fun apply(m: JSONObject) {
        when (m.optString("t")) {
            "stroke" -> m.optJSONArray("pts")?.let { a -> strokes.add(FloatArray(a.length()) { a.optDouble(it).toFloat() }) }
            "ptr" -> ptr = PointF(m.optDouble("x").toFloat(), m.optDouble("y").toFloat())
            "clear" -> { strokes.clear(); ptr = null }
        }
        view?.invalidate()
    }

    private class MarksView(ctx: Context) : View(ctx) {
        private val dp = ctx.resources.displayMetrics.density
        private val pen = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.RED; style = Paint.Style.STROKE; strokeWidth = 4 * dp; strokeCap = Paint.Cap.ROUND
        }
        private val dot = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.RED }

        override fun onDraw(c: Canvas) {
            for (pts in strokes) {
                val path = Path()
                for (i in 0 until pts.size / 2) {
                    val x = pts[2 * i] * width; val y = pts[2 * i + 1] * height
                    if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
                }
                c.drawPath(path, pen)
            }
            ptr?.let { c.drawCircle(it.x * width, it.y * height, 10 * dp, dot) }
        }
    }
}
