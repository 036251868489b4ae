/*
 * Shows a red confirmation screen that, when confirmed, posts an emergency message to the presence
 * API and closes once the post succeeds. onCreate builds the views and keeps the status line and
 * send button in fields so that sendAlert can update them. sendAlert reads the session token from
 * the same preferences file that MainActivity writes. It then runs MainActivity.callApi on a
 * worker thread and returns to the UI thread to report the result.
 */
package fr.selvonix.presence

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Sending side of the emergency alert, opened from the tracking notification's "Urgence" action:
 * the partner's phone receives it as an emergency event.
 */
class EmergencyActivity : AppCompatActivity() {
  private val uiTypeface by lazy { ResourcesCompat.getFont(this, R.font.manrope) ?: Typeface.DEFAULT }
  private val editorialTypeface by lazy { ResourcesCompat.getFont(this, R.font.newsreader) ?: Typeface.SERIF }
  private val danger = Color.rgb(117, 13, 31)
  private val brightDanger = Color.rgb(255, 77, 96)
  private lateinit var status: TextView
  private lateinit var send: Button

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    window.statusBarColor = danger
    setContentView(LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      gravity = Gravity.CENTER_HORIZONTAL
      setBackgroundColor(danger)
      setPadding(dp(24), dp(34), dp(24), dp(28))
      addView(text("URGENCE", 13f, Color.rgb(255, 205, 211)).apply { letterSpacing = 0.08f })
      addView(text("Prévenir votre partenaire", 34f, Color.WHITE).apply {
        typeface = editorialTypeface
        setPadding(0, dp(18), 0, dp(16))
      })
      addView(text(
        "Votre partenaire recevra immédiatement une alerte plein écran, même en mode silencieux, avec accès à votre dernière position.",
        17f,
        Color.WHITE
      ).apply { setPadding(dp(4), 0, dp(4), dp(24)) })
      status = text("", 15f, Color.rgb(255, 205, 211)).apply { setPadding(0, 0, 0, dp(16)) }
      addView(status)
      send = action("Envoyer l’alerte", brightDanger, Color.WHITE) { sendAlert() }
      addView(send)
      addView(action("Annuler", Color.TRANSPARENT, Color.WHITE) { finish() })
    })
  }

  private fun sendAlert() {
    val session = getSharedPreferences("presence-native", Context.MODE_PRIVATE).getString("sessionToken", "").orEmpty()
    // An absent or empty token stops here, before any network call, and the button stays enabled.
    if (session.isEmpty()) {
      status.text = "Connectez-vous à HOLARI pour envoyer une alerte."
      return
    }
    // The button is disabled before the request starts, so repeated taps cannot post a second
    // alert while one is in flight; only the failure branch enables it again.
    send.isEnabled = false
    status.text = "Envoi de l’alerte…"
    val body = JSONObject().put("message", "Votre partenaire a besoin de vous immédiatement.")
    thread {
      // Any exception counts as a failure, including the one callApi throws for a status outside
      // 200..299, so a rejected request shows the retry text instead of the toast.
      val sent = runCatching { MainActivity.callApi(session, "POST", "/api/emergency", body) }.isSuccess
      runOnUiThread {
        if (sent) {
          Toast.makeText(this, "Alerte envoyée à votre partenaire.", Toast.LENGTH_LONG).show()
          finish()
        } else {
          status.text = "L’alerte n’a pas pu être envoyée. Réessayez ou appelez le 112."
          send.isEnabled = true
        }
      }
    }
  }

  private fun action(label: String, backgroundColor: Int, textColor: Int, onClick: () -> Unit): Button =
    Button(this).apply {
      text = label
      textSize = 16f
      isAllCaps = false
      typeface = uiTypeface
      setTextColor(textColor)
      background = GradientDrawable().apply {
        cornerRadius = dp(12).toFloat()
        setColor(backgroundColor)
        // Only the transparent cancel button gets a 1 dp outline, because its fill would otherwise
        // blend into the red background.
        if (backgroundColor == Color.TRANSPARENT) setStroke(dp(1), Color.rgb(255, 180, 191))
      }
      setOnClickListener { onClick() }
      // -1 is MATCH_PARENT, so each button spans the padded width at a height of 58 dp.
      layoutParams = LinearLayout.LayoutParams(-1, dp(58)).apply { bottomMargin = dp(10) }
    }

  private fun text(value: String, size: Float, color: Int) = TextView(this).apply {
    text = value
    textSize = size
    setTextColor(color)
    typeface = uiTypeface
    gravity = Gravity.CENTER
  }

  /**
   * Converts density-independent pixels to pixels and truncates the result: at density 2.75,
   * dp(24) is 66 px.
   */
  private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
}
