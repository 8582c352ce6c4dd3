/*
 * Builds the music widget's RemoteViews from the title, artist and playing state saved in the
 * "music_widget" preferences and from an art file in filesDir. Each missing value has a fallback:
 * empty text, the play icon, or the placeholder image.
 */
package widget

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.widget.RemoteViews
import java.io.File
import me.veltelor.video_player_app.MainActivity
import me.veltelor.video_player_app.R

object WidgetViews {
    /**
     * The music widget's views from the stored "music_widget" state and art file; the art is scaled
     * down to widthDp, and a tap opens the app.
     */
    fun create(context: Context, layoutResId: Int, widthDp: Int): RemoteViews {
        // Text values that were never stored fall back to empty strings, and a missing "playing"
        // value falls back to false, which shows the play icon.
        val prefs = context.getSharedPreferences("music_widget", Context.MODE_PRIVATE)
        val views = RemoteViews(context.packageName, layoutResId)
        views.setTextViewText(R.id.widget_title, prefs.getString("title", null) ?: "")
        views.setTextViewText(R.id.widget_artist, prefs.getString("artist", null) ?: "")
        views.setImageViewResource(
            R.id.widget_play,
            if (prefs.getBoolean("playing", false)) R.drawable.ic_pause else R.drawable.ic_play
        )
        val file = File(context.filesDir, "music_widget_art.jpg")
        // decodeFile returns null for a file it can't decode, so unreadable art also gets the
        // placeholder.
        val art = if (file.isFile) BitmapFactory.decodeFile(file.path) else null
        if (art == null) {
            views.setImageViewResource(R.id.widget_art, R.drawable.art_placeholder)
        } else {
            // Converts dp to pixels. For example, 160 dp at density 2 is 320 px. Art no wider than
            // that is used as it is.
            val widthPx = (widthDp * context.resources.displayMetrics.density).toInt()
            // Wider art is scaled with its aspect ratio kept, for example 640x360 to 320x180. The
            // height never drops below 1 px.
            views.setImageViewBitmap(
                R.id.widget_art,
                if (art.width <= widthPx) art
                else Bitmap.createScaledBitmap(art, widthPx, maxOf(1, art.height * widthPx / art.width), true)
            )
        }
        // Request code 0 and an immutable intent that opens MainActivity.
        val open = PendingIntent.getActivity(
            context, 0, Intent(context, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE
        )
        views.setOnClickPendingIntent(R.id.widget_root, open)
        return views
    }
}
