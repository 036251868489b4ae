/*
 * Shows a full-screen emergency alert that can appear over the lock screen and turn the screen on,
 * with its whole view tree built in code from the message extra of the launching intent. A new
 * intent rebuilds the screen with the new message. Three paths lead out of the screen: back, the
 * position button and the acknowledge button. Each of them calls dismissAlert before finishing, so
 * the notification is cleared and an acknowledgement time is stored. The dial button leaves the
 * alert in place. A pulsing halo overlay sits on top of the content.
 */
package fr.selvonix.presence

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

class EmergencyAlertActivity : AppCompatActivity() {
  /**
   * Lazy because the activity cannot load resources while it is being constructed; getFont may
   * return null, so a platform face is used instead.
   */
  private val uiTypeface by lazy { ResourcesCompat.getFont(this, R.font.manrope) ?: Typeface.DEFAULT }
  private val editorialTypeface by lazy { ResourcesCompat.getFont(this, R.font.newsreader) ?: Typeface.SERIF }
  private val danger = Color.rgb(117, 13, 31)
  private val brightDanger = Color.rgb(255, 77, 96)

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Runs before setContentView so the first frame is already shown over the lock screen.
    showAboveLockScreen()
    setContentView(buildAlert(intent.getStringExtra(EmergencyAlertNotifier.EXTRA_MESSAGE)))

    // Back counts as acknowledging the alert, so it records the acknowledgement as well as
    // closing.
    onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
      override fun handleOnBackPressed() {
        dismissAlert()
        finish()
      }
    })
  }

  /**
   * When a running instance receives a new intent, setIntent keeps getIntent current and the whole
   * tree is replaced; the old halo is detached, which cancels its animator.
   */
  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    setIntent(intent)
    setContentView(buildAlert(intent.getStringExtra(EmergencyAlertNotifier.EXTRA_MESSAGE)))
  }

  private fun showAboveLockScreen() {
    // API 27 and later use the activity methods; older releases need the deprecated window flags.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(true)
      setTurnScreenOn(true)
    } else {
      @Suppress("DEPRECATION")
      window.addFlags(
        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
          WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
      )
    }
    // Keeps the screen awake on every API level for as long as this window is visible.
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    window.statusBarColor = danger
    window.navigationBarColor = danger
  }

  private fun buildAlert(rawMessage: String?): FrameLayout {
    // Null, empty or whitespace-only extras fall back to the default text; for example "  " trims
    // to "", which is blank, so the default is shown.
    val message = rawMessage?.trim()?.takeUnless { it.isBlank() }
      ?: "Votre partenaire a besoin de vous immédiatement."
    val screen = FrameLayout(this).apply { setBackgroundColor(danger) }
    val content = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      gravity = Gravity.CENTER_HORIZONTAL
      setPadding(dp(24), dp(34), dp(24), dp(28))
      // Replaces the static padding with one that adds the system bar sizes, so a 24dp status bar
      // gives a top padding of 58dp; the insets are returned unconsumed.
      ViewCompat.setOnApplyWindowInsetsListener(this) { view, insets ->
        val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        view.setPadding(
          dp(24),
          systemBars.top + dp(34),
          dp(24),
          systemBars.bottom + dp(28)
        )
        insets
      }
      addView(text("URGENCE", 13f, true, Color.rgb(255, 205, 211)).apply {
        letterSpacing = 0.08f
        gravity = Gravity.CENTER
      })
      addView(text("Votre partenaire a besoin de vous", 38f, false, Color.WHITE).apply {
        typeface = editorialTypeface
        gravity = Gravity.CENTER
        setPadding(0, dp(18), 0, dp(16))
      })
      addView(text(message, 17f, false, Color.WHITE).apply {
        gravity = Gravity.CENTER
        setLineSpacing(0f, 1.2f)
        setPadding(dp(4), 0, dp(4), dp(30))
      })
      // Opens MainActivity with a flag extra; SINGLE_TOP with CLEAR_TOP reuses an existing
      // instance and clears the activities above it.
      addView(action("Voir sa dernière position", Color.WHITE, danger) {
        dismissAlert()
        startActivity(Intent(this@EmergencyAlertActivity, MainActivity::class.java).apply {
          putExtra("openEmergencyEvent", true)
          addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        })
        finish()
      })
      // ACTION_DIAL only fills in the dialer, so no call permission is needed, and the alert stays
      // open.
      addView(action("Appeler le 112", brightDanger, Color.WHITE) {
        startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:112")))
      })
      addView(action("J’ai compris", Color.TRANSPARENT, Color.WHITE) {
        dismissAlert()
        finish()
      })
      addView(text(
        "Cette alerte a été envoyée volontairement depuis l’appareil de votre partenaire.",
        12f,
        false,
        Color.rgb(255, 205, 211)
      ).apply {
        gravity = Gravity.CENTER
        setPadding(dp(12), dp(24), dp(12), 0)
      })
    }
    // -1 means MATCH_PARENT; the halo is added last so it draws above the content, and because it
    // is not clickable, taps reach the buttons under it.
    screen.addView(content, FrameLayout.LayoutParams(-1, -1))
    screen.addView(EmergencyHaloView(this).also(EmergencyHaloView::startPulse), FrameLayout.LayoutParams(-1, -1))
    return screen
  }

  private fun action(label: String, backgroundColor: Int, textColor: Int, onClick: () -> Unit): Button =
    Button(this).apply {
      text = label
      textSize = 16f
      isAllCaps = false
      typeface = uiTypeface
      setTextColor(textColor)
      background = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        cornerRadius = dp(12).toFloat()
        setColor(backgroundColor)
        // A transparent fill would make the button invisible, so only that case gets an outline.
        if (backgroundColor == Color.TRANSPARENT) setStroke(dp(1), Color.rgb(255, 180, 191))
      }
      setOnClickListener { onClick() }
      layoutParams = LinearLayout.LayoutParams(-1, dp(58)).apply { bottomMargin = dp(10) }
    }

  private fun text(value: String, size: Float, bold: Boolean, color: Int) = TextView(this).apply {
    text = value
    textSize = size
    setTextColor(color)
    typeface = uiTypeface
    // Derives the bold style from the loaded face, which may be synthesized if the font has no
    // bold weight.
    if (bold) setTypeface(typeface, Typeface.BOLD)
  }

  /**
   * Shared by every dismissing path; apply writes the timestamp asynchronously.
   */
  private fun dismissAlert() {
    EmergencyAlertNotifier.dismiss(this)
    getSharedPreferences("presence-native", Context.MODE_PRIVATE)
      .edit()
      .putLong("lastEmergencyAcknowledgedAt", System.currentTimeMillis())
      .apply()
  }

  /**
   * Truncates toward zero: 24 at a density of 2.75 gives 66 px.
   */
  private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
}
