/*
 * Draws stroked line icons, chosen by a string key, on a 24-unit grid. The grid is scaled to the
 * largest centered square that fits the view. Each draw method builds its shape in grid units
 * against the shared paint. onDraw sets the transform and stroke width before dispatching to a
 * draw method, then undoes the transform.
 */
package fr.selvonix.presence

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View
import kotlin.math.cos
import kotlin.math.sin

class HolariIconView(context: Context, private val icon: String, private val tint: Int) : View(context) {
  private val density = resources.displayMetrics.density
  private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    color = tint
    style = Paint.Style.STROKE
    strokeWidth = 1.7f * density
    strokeCap = Paint.Cap.ROUND
    strokeJoin = Paint.Join.ROUND
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    // Centers a square inside the view: a 100×60 view gives a size of 60 and ox = 20.
    val size = minOf(width, height).toFloat()
    val ox = (width - size) / 2f
    val oy = (height - size) / 2f
    canvas.save()
    canvas.translate(ox, oy)
    canvas.scale(size / 24f, size / 24f)
    // The stroke is scaled with the canvas, so it is divided back to keep 1.7dp on screen. At a
    // size of 48 px and density 2, that is 3.4 × 0.5 = 1.7 units. The coerce avoids dividing by
    // zero before layout.
    paint.strokeWidth = (1.7f * density) * (24f / size.coerceAtLeast(1f))

    // "map" and "location" share a shape, and "think" and unknown keys both draw the wave.
    when (icon) {
      "home" -> drawHome(canvas)
      "map", "location" -> drawMap(canvas)
      "link" -> drawLink(canvas)
      "love" -> drawHeart(canvas)
      "miss" -> drawEnvelope(canvas)
      "kiss" -> drawKiss(canvas)
      "think" -> drawWave(canvas)
      "calendar" -> drawCalendar(canvas)
      "refresh" -> drawRefresh(canvas)
      "alert" -> drawAlert(canvas)
      "settings" -> drawSettings(canvas)
      else -> drawWave(canvas)
    }
    // Pairs with save so the translate and scale do not leak to later drawing.
    canvas.restore()
  }

  private fun drawHome(canvas: Canvas) {
    val p = Path()
    // Three subpaths started by moveTo: the roof, the walls and the door.
    p.moveTo(3.5f, 10.5f); p.lineTo(12f, 3.5f); p.lineTo(20.5f, 10.5f)
    p.moveTo(5.8f, 9f); p.lineTo(5.8f, 20f); p.lineTo(18.2f, 20f); p.lineTo(18.2f, 9f)
    p.moveTo(9.5f, 20f); p.lineTo(9.5f, 14f); p.lineTo(14.5f, 14f); p.lineTo(14.5f, 20f)
    canvas.drawPath(p, paint)
  }

  private fun drawMap(canvas: Canvas) {
    val p = Path()
    // A closed folded-map outline, plus two fold lines drawn as separate subpaths.
    p.moveTo(3f, 5.5f); p.lineTo(8.5f, 3f); p.lineTo(15.5f, 5.5f); p.lineTo(21f, 3f); p.lineTo(21f, 18.5f); p.lineTo(15.5f, 21f); p.lineTo(8.5f, 18.5f); p.lineTo(3f, 21f); p.close()
    p.moveTo(8.5f, 3f); p.lineTo(8.5f, 18.5f); p.moveTo(15.5f, 5.5f); p.lineTo(15.5f, 21f)
    canvas.drawPath(p, paint)
  }

  private fun drawLink(canvas: Canvas) {
    canvas.drawCircle(6f, 12f, 2.2f, paint)
    canvas.drawCircle(18f, 12f, 2.2f, paint)
    val p = Path()
    p.moveTo(8.2f, 12f); p.cubicTo(10f, 8.7f, 14f, 15.3f, 15.8f, 12f)
    canvas.drawPath(p, paint)
  }

  private fun drawSettings(canvas: Canvas) {
    canvas.drawCircle(12f, 12f, 3f, paint)
    canvas.drawCircle(12f, 12f, 7f, paint)
    // Eight ticks 45° apart, running from radius 8 to 10 just outside the 7-unit ring; it = 2
    // gives 90°, a line from (12,20) to (12,22).
    repeat(8) {
      val a = Math.toRadians((it * 45).toDouble())
      val inner = 8.0
      val outer = 10.0
      canvas.drawLine((12 + cos(a) * inner).toFloat(), (12 + sin(a) * inner).toFloat(), (12 + cos(a) * outer).toFloat(), (12 + sin(a) * outer).toFloat(), paint)
    }
  }

  private fun drawHeart(canvas: Canvas) {
    val p = Path()
    p.moveTo(12f, 20f)
    // Four cubics run from the bottom tip up the left lobe to the dip at (12,7.2), then down the
    // right lobe back to the tip.
    p.cubicTo(10f, 17.6f, 4f, 14.2f, 4f, 8.8f)
    p.cubicTo(4f, 5.6f, 8f, 3.7f, 12f, 7.2f)
    p.cubicTo(16f, 3.7f, 20f, 5.6f, 20f, 8.8f)
    p.cubicTo(20f, 14.2f, 14f, 17.6f, 12f, 20f)
    canvas.drawPath(p, paint)
  }

  private fun drawKiss(canvas: Canvas) {
    val p = Path()
    // The outer lip outline, then a separate curve for the mouth line.
    p.moveTo(3f, 12f); p.cubicTo(7f, 7f, 9f, 8f, 12f, 10f); p.cubicTo(15f, 8f, 17f, 7f, 21f, 12f); p.cubicTo(17f, 17f, 7f, 17f, 3f, 12f)
    p.moveTo(4f, 12f); p.cubicTo(9f, 13.5f, 15f, 13.5f, 20f, 12f)
    canvas.drawPath(p, paint)
  }

  private fun drawEnvelope(canvas: Canvas) {
    val r = RectF(3f, 5.5f, 21f, 18.5f)
    canvas.drawRoundRect(r, 1.5f, 1.5f, paint)
    val p = Path()
    p.moveTo(3.5f, 7f); p.lineTo(12f, 13f); p.lineTo(20.5f, 7f)
    canvas.drawPath(p, paint)
  }

  private fun drawWave(canvas: Canvas) {
    val p = Path()
    p.moveTo(2.5f, 12f); p.cubicTo(5.5f, 6f, 8.5f, 18f, 11.5f, 12f); p.cubicTo(14.5f, 6f, 17.5f, 18f, 21.5f, 12f)
    canvas.drawPath(p, paint)
  }

  private fun drawCalendar(canvas: Canvas) {
    val r = RectF(3f, 5f, 21f, 21f)
    canvas.drawRoundRect(r, 2f, 2f, paint)
    canvas.drawLine(3f, 9f, 21f, 9f, paint)
    canvas.drawLine(8f, 3f, 8f, 7f, paint)
    canvas.drawLine(16f, 3f, 16f, 7f, paint)
  }

  private fun drawRefresh(canvas: Canvas) {
    val p = Path()
    // Two arcs, each with a two-line arrowhead anchored at its start point, (19,8) and (5,16).
    p.moveTo(19f, 8f); p.cubicTo(16f, 3f, 8f, 3f, 5f, 9f)
    p.moveTo(19f, 8f); p.lineTo(19f, 3.5f); p.moveTo(19f, 8f); p.lineTo(14.5f, 8f)
    p.moveTo(5f, 16f); p.cubicTo(8f, 21f, 16f, 21f, 19f, 15f)
    p.moveTo(5f, 16f); p.lineTo(5f, 20.5f); p.moveTo(5f, 16f); p.lineTo(9.5f, 16f)
    canvas.drawPath(p, paint)
  }

  private fun drawAlert(canvas: Canvas) {
    val p = Path()
    p.moveTo(12f, 3f); p.lineTo(22f, 21f); p.lineTo(2f, 21f); p.close()
    canvas.drawPath(p, paint)
    canvas.drawLine(12f, 9f, 12f, 14.5f, paint)
    // A circle of radius 0.6 drawn with a stroke about 1.7 units wide fills in as the dot of the
    // exclamation mark.
    canvas.drawCircle(12f, 17.5f, 0.6f, paint)
  }
}
