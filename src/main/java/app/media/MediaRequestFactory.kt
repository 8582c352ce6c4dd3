/*
 * Builds the MediaStore delete or write request for a list of content URIs, used as a request
 * factory.
 */
package app.media

import android.app.PendingIntent
import android.net.Uri
import android.provider.MediaStore
import me.veltelor.video_player_app.MainActivity

class MediaRequestFactory(private val kind: Int, private val activity: MainActivity) : (List<Uri>) -> PendingIntent {
    /**
     * Kinds 0 and 1 both build a delete request, and any other kind builds a write request.
     */
    override operator fun invoke(uris: List<Uri>): PendingIntent = when (kind) { 0 -> MediaStore.createDeleteRequest(activity.contentResolver, uris)
        1 -> MediaStore.createDeleteRequest(activity.contentResolver, uris)
        else -> MediaStore.createWriteRequest(activity.contentResolver, uris)
    }
}
