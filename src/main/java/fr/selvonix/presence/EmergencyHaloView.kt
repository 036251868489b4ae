/*
 * Draws a non-interactive pulsing border made of two rounded rectangles, one blurred and one
 * sharp, over its whole area. A repeating animator sweeps pulse between 0 and 1 and redraws on
 * each frame. The view stays invisible until startPulse, and stopPulse or detaching cancels the
 * animation.
 */
package fr.selvonix.presence

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator

class EmergencyHaloView(context: Context) : View(context) {
  private val density = resources.displayMetrics.density
  private var pulse = 0f
  private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    color = Color.rgb(235, 40, 65)
    style = Paint.Style.STROKE
    strokeWidth = 5f * density
    maskFilter = BlurMaskFilter(14f * density, BlurMaskFilter.Blur.NORMAL)
  }
  private val innerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    color = Color.rgb(255, 55, 78)
    style = Paint.Style.STROKE
    strokeWidth = 3f * density
  }
  /**
   * REVERSE makes the value go 0→1→0, so one full breath lasts 1360 ms.
   */
  private val animator = ValueAnimator.ofFloat(0f, 1f).apply {
    duration = 680
    repeatCount = ValueAnimator.INFINITE
    repeatMode = ValueAnimator.REVERSE
    interpolator = AccelerateDecelerateInterpolator()
    addUpdateListener {
      pulse = it.animatedValue as Float
      invalidate()
    }
  }

  init {
    // BlurMaskFilter is not supported under hardware acceleration, so this view draws in software.
    setLayerType(LAYER_TYPE_SOFTWARE, null)
    importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    isClickable = false
    visibility = View.INVISIBLE
  }

  fun startPulse() {
    visibility = View.VISIBLE
    // The guard keeps a second call from restarting the pulse mid-cycle.
    if (!animator.isStarted) animator.start()
  }

  fun stopPulse() {
    animator.cancel()
    visibility = View.INVISIBLE
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    // At pulse 0 the border sits 8dp in, with a 5dp stroke and alpha 110; at pulse 1 it sits 12dp
    // in, with a 10dp stroke and alpha 230.
    val inset = (8f + pulse * 4f) * density
    val rect = RectF(inset, inset, width - inset, height - inset)
    paint.alpha = (110 + pulse * 120).toInt()
    paint.strokeWidth = (5f + pulse * 5f) * density
    innerPaint.alpha = (150 + pulse * 105).toInt()
    canvas.drawRoundRect(rect, 18f * density, 18f * density, paint)
    canvas.drawRoundRect(rect, 18f * density, 18f * density, innerPaint)
  }

  /**
   * Cancelling here stops the animator from invalidating a view that is no longer on screen.
   */
  override fun onDetachedFromWindow() {
    animator.cancel()
    super.onDetachedFromWindow()
  }
}
