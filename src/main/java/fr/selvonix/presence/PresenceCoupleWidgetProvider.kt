/*
 * Keeps a home-screen widget showing the user, their partner, whether they are together, how far
 * apart they are, and their avatars. It works from a compact JSON snapshot stored in shared
 * preferences. Server session JSON either arrives through cacheSnapshot or is fetched by
 * refreshFromServerBlocking. compactSnapshot then reduces it, takes the together flag from
 * PresenceProximityStabilizer and moves large inline avatars into cache files. renderCached later
 * reads the stored snapshot and builds RemoteViews for every placed widget id. Server fetches run
 * on background threads, and onUpdate and the refresh broadcast hold the receiver open with
 * goAsync until the fetch ends.
 */
package fr.selvonix.presence

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.net.Uri
import android.util.Base64
import android.view.View
import android.widget.RemoteViews
import androidx.core.content.res.ResourcesCompat
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread
import kotlin.math.abs
import org.json.JSONObject

class PresenceCoupleWidgetProvider : AppWidgetProvider() {
    companion object {
        /**
         * The same preferences file also supplies the sessionToken read in
         * refreshFromServerBlocking, so clearing STATE_KEY must not touch other keys.
         */
        private const val PREFS = "presence-native"
        private const val STATE_KEY = "coupleWidgetState"
        private const val ACTION_REFRESH = "fr.selvonix.presence.REFRESH_COUPLE_WIDGET"
        /**
         * Every request goes to this one endpoint, with the real route passed in the route query
         * parameter.
         */
        private const val API_URL = "https://presence.example/api/presence.php"

        @JvmStatic
        fun cacheSnapshot(context: Context, data: JSONObject) {
            // Compaction runs on the caller's thread and may hash and write avatar files to the
            // cache directory before anything is stored.
            val compact = compactSnapshot(context, data)
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(STATE_KEY, compact.toString())
                .apply()
            // apply() updates the in-memory preferences at once, so the render thread already sees
            // the new snapshot even if the disk write is still pending.
            thread {
                renderCached(context.applicationContext)
            }
        }

        @JvmStatic
        fun clear(context: Context) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .remove(STATE_KEY)
                .apply()
            // The proximity stabilizer is reset too, so a later sign-in does not inherit the
            // previous together verdict.
            PresenceProximityStabilizer.clear(context)
            // Runs on the caller's thread; with the state removed it draws only the placeholder
            // layout, which needs no network.
            renderCached(context.applicationContext)
        }

        @JvmStatic
        fun refreshFromServer(context: Context) {
            // Skips the network call entirely when no widget of this provider is placed.
            if (!hasWidgets(context)) return
            thread {
                refreshFromServerBlocking(context.applicationContext)
            }
        }

        @JvmStatic
        fun refreshFromServerIfStale(context: Context) {
            if (!hasWidgets(context)) return
            val cached = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(STATE_KEY, "")
                .orEmpty()
            // A missing, empty or unparseable snapshot yields 0, which always counts as stale.
            val cachedAt = runCatching { JSONObject(cached).optLong("cachedAt", 0L) }.getOrDefault(0L)
            // The limit is two minutes: a snapshot cached 90 000 ms ago is kept, while one from
            // 150 000 ms ago triggers a refresh.
            if (System.currentTimeMillis() - cachedAt < 120_000L) return
            refreshFromServer(context)
        }

        private fun refreshFromServerBlocking(context: Context) {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val session = prefs.getString("sessionToken", "").orEmpty()
            // Without a session token the user is treated as signed out, and the widget falls back
            // to the placeholder.
            if (session.isBlank()) {
                clear(context)
                return
            }
            try {
                // Uri.encode also escapes the slashes, so the route travels as one query value.
                val url = URL("$API_URL?route=${Uri.encode("/api/session")}")
                val connection = (url.openConnection() as HttpURLConnection).apply {
                    connectTimeout = 12_000
                    readTimeout = 12_000
                    requestMethod = "GET"
                    setRequestProperty("X-Presence-Session", session)
                }
                val status = connection.responseCode
                // Error bodies are read as well, so the connection is drained, but only a 2xx body
                // is ever parsed; a null stream becomes an empty string.
                val text = (if (status in 200..299) connection.inputStream else connection.errorStream)
                    ?.bufferedReader(Charsets.UTF_8)
                    ?.use { it.readText() }
                    .orEmpty()
                connection.disconnect()
                if (status in 200..299 && text.isNotBlank()) {
                    val data = JSONObject(text)
                    // A body without an "ok" field counts as success; "ok": false falls through to
                    // re-render the old state.
                    if (data.optBoolean("ok", true)) {
                        cacheSnapshot(context, data)
                        return
                    }
                }
            } catch (_: Exception) {
                // Keep showing the last cached state.
            }
            // Reached after any failure or rejected response, so the widget keeps the last cached
            // snapshot instead of going blank.
            renderCached(context)
        }

        /**
         * Name precedence is account name, then device name, then "Moi"; avatar precedence is
         * account avatarUrl, then device avatarUrl.
         */
        private fun compactSnapshot(context: Context, data: JSONObject): JSONObject {
            val account = data.optJSONObject("account")
            val device = data.optJSONObject("device")
            val partner = data.optJSONObject("partner")
            val meName = device?.optString("name", "Moi").orEmpty().ifBlank { "Moi" }
            val meAvatar = account?.optString("avatarUrl", "").orEmpty()
                .ifBlank { device?.optString("avatarUrl", "").orEmpty() }
            // The together flag comes from the stabilizer, not from raw distance, and relationship
            // later uses it unchanged.
            val together = PresenceProximityStabilizer.observe(context, device, partner)
            return JSONObject()
                .put("meName", account?.optString("name", meName).orEmpty().ifBlank { meName })
                .put("meAvatar", avatarReference(context, meAvatar))
                .put("partnerName", partner?.optString("name", "").orEmpty())
                .put("partnerAvatar", avatarReference(context, partner?.optString("avatarUrl", "").orEmpty()))
                .put("me", compactDevice(device))
                .put("partner", compactDevice(partner))
                .put("together", together)
                .put("cachedAt", System.currentTimeMillis())
        }

        /**
         * Keeps only the fields the widget reads: sharing defaults to true, and the device's own
         * placeLabel wins over the one nested in location. Accuracy defaults to 50 when absent.
         */
        private fun compactDevice(device: JSONObject?): JSONObject? {
            if (device == null) return null
            val location = device.optJSONObject("location")
            return JSONObject()
                .put("sharing", device.optBoolean("sharing", true))
                .put("placeLabel", device.optString("placeLabel", location?.optString("placeLabel", "") ?: ""))
                .put("location", location?.let { source ->
                    JSONObject()
                        .put("lat", source.optDouble("lat"))
                        .put("lng", source.optDouble("lng"))
                        .put("accuracy", source.optDouble("accuracy", 50.0))
                        .put("updatedAt", source.optString("updatedAt", ""))
                })
        }

        // Large inline images are written to the cache and referenced by file URI instead.
        private fun avatarReference(context: Context, value: String): String {
            // References up to 8192 characters, such as plain URLs or small data URIs, are stored
            // as-is. Longer values that are not data:image URIs are dropped to an empty string,
            // which later renders as initials.
            if (value.length <= 8192) return value
            if (!value.startsWith("data:image/")) return ""
            return runCatching {
                // The file name comes from the first 20 hex characters of the SHA-256 of the whole
                // string, so the same image always maps to the same file and is decoded only once.
                val fingerprint = MessageDigest.getInstance("SHA-256")
                    .digest(value.toByteArray(Charsets.UTF_8))
                    .joinToString("") { "%02x".format(it) }
                val file = File(context.cacheDir, "widget-source-${fingerprint.take(20)}.img")
                if (!file.exists()) {
                    // substringAfter(',') removes the data-URI header so only the Base64 payload
                    // is decoded.
                    file.writeBytes(Base64.decode(value.substringAfter(','), Base64.DEFAULT))
                }
                // The resulting file: URI is exactly what the file: branch of loadAvatarSource
                // reads back; any exception here yields an empty string.
                file.toURI().toString()
            }.getOrDefault("")
        }

        private fun hasWidgets(context: Context): Boolean {
            val manager = AppWidgetManager.getInstance(context)
            return manager.getAppWidgetIds(ComponentName(context, PresenceCoupleWidgetProvider::class.java)).isNotEmpty()
        }

        /**
         * Every widget id gets the same snapshot; a blank or unparseable snapshot is handled like
         * no snapshot and shows the placeholder.
         */
        private fun renderCached(context: Context) {
            val manager = AppWidgetManager.getInstance(context)
            val component = ComponentName(context, PresenceCoupleWidgetProvider::class.java)
            val ids = manager.getAppWidgetIds(component)
            if (ids.isEmpty()) return
            val cached = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(STATE_KEY, "")
                .orEmpty()
            val state = runCatching { if (cached.isBlank()) null else JSONObject(cached) }.getOrNull()
            ids.forEach { widgetId ->
                manager.updateAppWidget(widgetId, buildViews(context, state, widgetId))
            }
        }

        private fun buildViews(context: Context, state: JSONObject?, widgetId: Int): RemoteViews {
            val views = RemoteViews(context.packageName, R.layout.presence_couple_widget)
            // Using the widget id as request code gives each widget its own PendingIntent, so
            // FLAG_UPDATE_CURRENT on one does not overwrite another's.
            val openIntent = PendingIntent.getActivity(
                context,
                widgetId,
                Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            // The 10 000 offset separates refresh request codes from open ones. For example,
            // widget 7 gets 7 for open and 10007 for refresh. The explicit intent comes back to
            // onReceive with ACTION_REFRESH.
            val refreshIntent = PendingIntent.getBroadcast(
                context,
                widgetId + 10_000,
                Intent(context, PresenceCoupleWidgetProvider::class.java).setAction(ACTION_REFRESH),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            views.setOnClickPendingIntent(R.id.widget_root, openIntent)
            views.setOnClickPendingIntent(R.id.widget_refresh, refreshIntent)

            // Placeholder for signed-out or never-synced state: apart background, generic texts
            // and initials avatars in the fixed colours.
            if (state == null) {
                views.setInt(R.id.widget_root, "setBackgroundResource", R.drawable.widget_background_apart)
                views.setTextViewText(R.id.widget_title, "Votre duo vous attend")
                views.setTextViewText(R.id.widget_detail, "Ouvrez HOLARI pour vous retrouver")
                views.setTextViewText(R.id.widget_me_name, "Moi")
                views.setTextViewText(R.id.widget_partner_name, "Mon amour")
                views.setViewVisibility(R.id.widget_filament, View.VISIBLE)
                views.setViewVisibility(R.id.widget_fusion, View.GONE)
                views.setTextViewText(R.id.widget_updated, "Touchez pour ouvrir")
                views.setImageViewBitmap(R.id.widget_me_avatar, avatarBitmap(context, "Moi", "", Color.rgb(217, 123, 99)))
                views.setImageViewBitmap(R.id.widget_partner_avatar, avatarBitmap(context, "Mon amour", "", Color.rgb(183, 167, 243)))
                return views
            }

            val meName = state.optString("meName", "Moi")
            val partnerName = state.optString("partnerName", "")
            val me = state.optJSONObject("me")
            val partner = state.optJSONObject("partner")
            val relationship = relationship(me, partner, state.optBoolean("together", false))
            // Counts as paired only when the partner has both a name and a device object.
            val paired = partnerName.isNotBlank() && partner != null

            views.setInt(
                R.id.widget_root,
                "setBackgroundResource",
                if (relationship.together) R.drawable.widget_background_together else R.drawable.widget_background_apart,
            )
            views.setTextViewText(R.id.widget_me_name, meName)
            views.setTextViewText(R.id.widget_partner_name, partnerName.ifBlank { "Mon amour" })
            views.setViewVisibility(R.id.widget_filament, if (relationship.together) View.GONE else View.VISIBLE)
            views.setViewVisibility(R.id.widget_fusion, if (relationship.together) View.VISIBLE else View.GONE)

            val title = when {
                !paired -> "Votre lien vous attend"
                relationship.together -> "Vous êtes ensemble"
                else -> "Vous êtes éloignés"
            }
            // Order matters: pairing is checked first, then location availability. Being together
            // only shows a distance when it is within TOGETHER_RADIUS_METERS. When the stabilizer
            // still says together but the distance exceeds the radius, the text reports that GPS
            // is being checked. When apart, the text shows the distance plus the partner's place
            // label, or their name if that is blank.
            val detail = when {
                !paired -> "Créez ou rejoignez un code d’union"
                !relationship.available -> "Distance indisponible pour le moment"
                relationship.together && relationship.distanceMeters <= PresenceWidgetPolicy.TOGETHER_RADIUS_METERS ->
                    "Tout près, à ${PresenceWidgetPolicy.formatDistance(relationship.distanceMeters)}"
                relationship.together -> "Position GPS en cours de vérification"
                else -> "À ${PresenceWidgetPolicy.formatDistance(relationship.distanceMeters)} • ${placeText(partner, partnerName)}"
            }
            views.setTextViewText(R.id.widget_title, title)
            views.setTextViewText(R.id.widget_detail, detail)
            // The time shown is when the snapshot was compacted, not when the widget was drawn; a
            // missing value falls back to now.
            val updatedAt = state.optLong("cachedAt", System.currentTimeMillis())
            val time = SimpleDateFormat("HH:mm", Locale.FRANCE).format(Date(updatedAt))
            views.setTextViewText(R.id.widget_updated, "Actualisé à $time")
            // INVISIBLE rather than GONE keeps the dot's space so the layout does not shift when
            // freshness changes.
            views.setViewVisibility(R.id.widget_live_dot, if (relationship.fresh) View.VISIBLE else View.INVISIBLE)
            views.setImageViewBitmap(
                R.id.widget_me_avatar,
                avatarBitmap(context, meName, state.optString("meAvatar"), Color.rgb(217, 123, 99)),
            )
            views.setImageViewBitmap(
                R.id.widget_partner_avatar,
                avatarBitmap(
                    context,
                    partnerName.ifBlank { "Mon amour" },
                    state.optString("partnerAvatar"),
                    Color.rgb(183, 167, 243),
                ),
            )
            return views
        }

        private fun relationship(
            me: JSONObject?,
            partner: JSONObject?,
            stableTogether: Boolean,
        ): Relationship {
            val myLocation = me?.optJSONObject("location")
            val partnerLocation = partner?.optJSONObject("location")
            // If either side lacks a device or location, or has sharing off, everything is
            // unavailable and together is false, whatever the stabilizer reported.
            if (me == null || partner == null || myLocation == null || partnerLocation == null ||
                !me.optBoolean("sharing", true) || !partner.optBoolean("sharing", true)
            ) return Relationship(false, false, false, 0.0)
            val distance = PresenceWidgetPolicy.distanceMeters(
                myLocation.optDouble("lat"),
                myLocation.optDouble("lng"),
                partnerLocation.optDouble("lat"),
                partnerLocation.optDouble("lng"),
            )
            val ageA = locationAge(myLocation.optString("updatedAt"))
            val ageB = locationAge(partnerLocation.optString("updatedAt"))
            // Both positions must be recent; a single missing or unparseable timestamp makes the
            // pair not fresh.
            val fresh = ageA <= PresenceWidgetPolicy.RECENT_LOCATION_MS && ageB <= PresenceWidgetPolicy.RECENT_LOCATION_MS
            return Relationship(true, stableTogether, fresh, distance)
        }

        private fun locationAge(value: String): Long {
            // An age of Long.MAX_VALUE marks unknown age, so it can never fall within
            // RECENT_LOCATION_MS.
            if (value.isBlank()) return Long.MAX_VALUE
            // Tries an ISO-8601 timestamp with an offset, first without and then with
            // milliseconds; strict parsing rejects anything else.
            listOf("yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX").forEach { pattern ->
                try {
                    val parsed = SimpleDateFormat(pattern, Locale.US).apply { isLenient = false }.parse(value)
                    // abs() makes a timestamp in the future count by its distance from now instead
                    // of as a negative age.
                    if (parsed != null) return abs(System.currentTimeMillis() - parsed.time)
                } catch (_: Exception) {}
            }
            return Long.MAX_VALUE
        }

        private fun placeText(device: JSONObject?, fallbackName: String): String {
            return device?.optString("placeLabel", "").orEmpty().ifBlank { fallbackName }
        }

        private fun avatarBitmap(
            context: Context,
            name: String,
            avatarUrl: String,
            fallbackColor: Int,
        ): Bitmap {
            // Avatars are always 120×120 pixels whatever the source size.
            val size = 120
            val bitmap = loadAvatarSource(context, avatarUrl)
            val output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(output)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            if (bitmap != null) {
                // Taking the larger ratio makes the image cover the circle. For example, a 240×120
                // source gets scale max(0.5, 1.0) = 1.0 and a shift of (120 − 240) / 2 = −60 on x,
                // so the middle 120 columns are shown.
                val scale = maxOf(size.toFloat() / bitmap.width, size.toFloat() / bitmap.height)
                val shader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
                val matrix = Matrix().apply {
                    setScale(scale, scale)
                    postTranslate(
                        (size - bitmap.width * scale) / 2f,
                        (size - bitmap.height * scale) / 2f,
                    )
                }
                shader.setLocalMatrix(matrix)
                paint.shader = shader
                // The clamped shader combined with drawOval clips the square image to a circle.
                canvas.drawOval(RectF(0f, 0f, size.toFloat(), size.toFloat()), paint)
            } else {
                paint.color = fallbackColor
                canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint)
                paint.color = Color.WHITE
                paint.textAlign = Paint.Align.CENTER
                paint.textSize = 50f
                paint.typeface = ResourcesCompat.getFont(context, R.font.manrope) ?: Typeface.DEFAULT_BOLD
                // Uses the first non-space character, upper-cased; a blank name shows a heart
                // instead.
                val initial = name.trim().firstOrNull()?.uppercaseChar()?.toString() ?: "♥"
                // ascent() is negative, so this puts the baseline where the glyph's vertical
                // middle sits at the circle's centre.
                val y = size / 2f - (paint.ascent() + paint.descent()) / 2f
                canvas.drawText(initial, size / 2f, y, paint)
            }
            return output
        }

        /**
         * Loads a bitmap from a file: URI, an inline data:image URI or a network URL, and caches
         * the decoded result as a PNG keyed by the hash of the reference string. Any exception
         * returns null, and the caller then draws initials.
         */
        private fun loadAvatarSource(context: Context, avatarUrl: String): Bitmap? {
            if (avatarUrl.isBlank()) return null
            return runCatching {
                val fingerprint = MessageDigest.getInstance("SHA-256")
                    .digest(avatarUrl.toByteArray(Charsets.UTF_8))
                    .joinToString("") { "%02x".format(it) }
                val cacheFile = File(context.cacheDir, "widget-avatar-${fingerprint.take(20)}.png")
                // Once cached, the same reference string is never fetched again, so a changed
                // image behind an unchanged URL is not picked up until the cache file is gone.
                if (cacheFile.exists()) {
                    // runCatching is inline, so this return leaves loadAvatarSource directly with
                    // the decoded cache file, or null if it cannot be decoded.
                    return BitmapFactory.decodeFile(cacheFile.absolutePath)
                }
                val decoded = when {
                    avatarUrl.startsWith("file:") ->
                        BitmapFactory.decodeFile(Uri.parse(avatarUrl).path)
                    avatarUrl.startsWith("data:image/") -> {
                        val bytes = Base64.decode(avatarUrl.substringAfter(','), Base64.DEFAULT)
                        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    }
                    else -> {
                        // Anything that is not a file: or data:image reference is treated as a URL
                        // and fetched on the current thread.
                        val connection = URL(avatarUrl).openConnection() as HttpURLConnection
                        connection.connectTimeout = 8_000
                        connection.readTimeout = 8_000
                        try {
                            connection.inputStream.use { BitmapFactory.decodeStream(it) }
                        } finally {
                            connection.disconnect()
                        }
                    }
                }
                // Only successful decodes are written, so a failed load is retried on the next
                // render.
                decoded?.let { bitmap ->
                    cacheFile.outputStream().use { output ->
                        bitmap.compress(Bitmap.CompressFormat.PNG, 90, output)
                    }
                }
                decoded
            }.getOrNull()
        }
    }

    /**
     * Derived view of the pair: whether positions can be compared, the stabilized together flag,
     * whether both positions are recent, and the distance, which is 0 when unavailable.
     */
    private data class Relationship(
        val available: Boolean,
        val together: Boolean,
        val fresh: Boolean,
        val distanceMeters: Double,
    )

    override fun onUpdate(context: Context, manager: AppWidgetManager, appWidgetIds: IntArray) {
        /**
         * Draws the cached snapshot first so the widget shows something before the network call
         * finishes.
         */
        renderCached(context)
        /**
         * goAsync keeps the broadcast alive past onUpdate's return; finish in the finally block
         * runs even if the refresh throws.
         */
        val pendingResult = goAsync()
        thread {
            try {
                refreshFromServerBlocking(context.applicationContext)
            } finally {
                pendingResult.finish()
            }
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // super dispatches the standard widget broadcasts such as onUpdate, so only the custom
        // refresh action continues below.
        super.onReceive(context, intent)
        if (intent.action != ACTION_REFRESH) return
        val pendingResult = goAsync()
        thread {
            try {
                refreshFromServerBlocking(context.applicationContext)
            } finally {
                pendingResult.finish()
            }
        }
    }
}
