/*
 * Drives the couple widget end to end under Robolectric. Both members post positions to the local
 * API server, the widget is created, and then it is refreshed by clicking its refresh view while
 * the drawn title and detail texts are read back. The proximity state carries over between
 * refreshes in shared preferences, so the steps in the test must run in this order.
 */
package fr.selvonix.presence

import android.appwidget.AppWidgetManager
import android.view.View
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PresenceCoupleWidgetTest {
  @get:Rule val stub = ApiStubRule()
  private val widgets get() = shadowOf(AppWidgetManager.getInstance(context))
  private var widgetId = 0

  private fun view() = widgets.getViewFor(widgetId)!!

  private fun text(id: Int) = view().findViewById<TextView>(id)!!.text.toString()

  /**
   * Only latitude varies and longitude stays fixed, so the distance between two places is purely
   * north–south.
   */
  private fun place(session: String, lat: Double, accuracy: Int = 10) =
    post(session, "/api/location", JSONObject().put("lat", lat).put("lng", 2.3522).put("accuracy", accuracy))

  /** Taps the widget's refresh control and waits for the new snapshot to be drawn. */
  private fun refresh(): String {
    // Blanking the title first lets waitFor tell a newly drawn snapshot from the old one, since
    // the same title may come back.
    view().findViewById<TextView>(R.id.widget_title)!!.text = ""
    view().findViewById<View>(R.id.widget_refresh)!!.performClick()
    waitFor("the widget") { text(R.id.widget_title).isNotEmpty() }
    return text(R.id.widget_title)
  }

  @Test
  fun widgetShowsTheCoupleTogetherOrApartFromTheSessionSnapshots() {
    place(CAMILLE, 48.8566)
    place(NOE, 48.85696)
    signIn(CAMILLE, CAMILLE_DEVICE)
    // Robolectric's createWidget calls onUpdate outside a broadcast, so goAsync has no result to
    // finish there (a NullPointerException on that thread, after the refresh).
    widgetId = widgets.createWidget(PresenceCoupleWidgetProvider::class.java, R.layout.presence_couple_widget)
    waitFor("the first snapshot") { text(R.id.widget_title) == "Vous êtes ensemble" }
    assertEquals(listOf("Camille", "Noé", "Tout près, à 40 m"), listOf(R.id.widget_me_name, R.id.widget_partner_name, R.id.widget_detail).map(::text))
    assertEquals(View.VISIBLE, view().findViewById<View>(R.id.widget_live_dot)!!.visibility)

    // One reliable far reading holds "together"; the second separates.
    place(NOE, 48.8666)
    // The partner is now about 1.1 km north. The first reliable far reading is only a pending
    // candidate, so the couple stays together until the second refresh confirms it.
    assertEquals("Vous êtes ensemble", refresh())
    assertEquals("Vous êtes éloignés", refresh())
    assertEquals("À 1,1 km • Noé", text(R.id.widget_detail))

    // A lone far reading followed more than 20 s later by an unreliable one separates too.
    place(NOE, 48.85696)
    assertEquals("Vous êtes ensemble", refresh())
    place(NOE, 48.8666)
    assertEquals("Vous êtes ensemble", refresh())
    // Backdating the pending far candidate by 21 s lets the next reading, made unreliable with 150
    // m accuracy, complete the separation without a real wait.
    prefs().edit().putLong("proximityFarCandidateAt", System.currentTimeMillis() - 21_000).commit()
    place(NOE, 48.8666, accuracy = 150)
    assertEquals("Vous êtes éloignés", refresh())

    // Removing the session token makes the widget draw its signed-out title.
    prefs().edit().remove("sessionToken").commit()
    assertEquals("Votre duo vous attend", refresh())
  }
}
