/*
 * Launches the activity that answers the launcher intent under Robolectric with native graphics.
 * It then forces its window to a fixed 1080 by 2200 pixel layout, draws it into a bitmap and
 * writes the bitmap out as a PNG.
 */
package fr.selvonix.presence

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start: opens the app as the launcher does, under Robolectric with the presence API stand-in
 * running, and saves a screenshot of its screen to target/app-start.png. Not part of the tests.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
  @get:Rule val stub = ApiStubRule()

  @Test
  fun start() {
    val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
    // first throws if no launcher activity is declared; the class is then loaded by name, so no
    // activity is named in this code.
    val component = context.packageManager.queryIntentActivities(launch, 0).first().activityInfo
    val activityClass = Class.forName(component.name).asSubclass(android.app.Activity::class.java)
    // setup drives the activity through create, start and resume before the frame is drawn.
    val activity = Robolectric.buildActivity(activityClass, launch.setClassName(context, component.name)).setup().get()
    val screen = activity.window.decorView
    // Exact measure specs fix the size, so the image does not depend on the emulated display.
    screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2200, View.MeasureSpec.EXACTLY))
    screen.layout(0, 0, 1080, 2200)
    val bitmap = Bitmap.createBitmap(1080, 2200, Bitmap.Config.ARGB_8888)
    screen.draw(Canvas(bitmap))
    // The path is relative to the working directory, and the target folder must already exist; PNG
    // is lossless, so the quality value has no effect.
    File("target/app-start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    println("${component.name} started; screenshot saved to target/app-start.png")
  }
}
