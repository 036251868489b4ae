package fr.selvonix.presence

import android.animation.ObjectAnimator
import android.view.View

/**
 * Ties an animator's lifetime to a view's attachment: it starts on attach unless already running,
 * and cancels on detach, restoring the view to full opacity.
 */
class LivePulseAttachListener(private val animator: ObjectAnimator) : View.OnAttachStateChangeListener {
  override fun onViewAttachedToWindow(attachedView: View) {
    if (!animator.isStarted) animator.start()
  }

  override fun onViewDetachedFromWindow(detachedView: View) {
    animator.cancel()
    detachedView.alpha = 1f
  }
}
