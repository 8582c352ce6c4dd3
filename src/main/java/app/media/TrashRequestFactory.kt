/*
 * Builds a MediaStore request that moves the given URIs to or from the trash, depending on the
 * flag.
 */
package app.media

import android.app.PendingIntent
import android.net.Uri
import android.provider.MediaStore
import me.veltelor.video_player_app.MainActivity

class TrashRequestFactory( private val activity: MainActivity, private val trashed: Boolean,) :
    (List<Uri>) -> PendingIntent {
    override operator fun invoke(uris: List<Uri>): PendingIntent =
        MediaStore.createTrashRequest(activity.contentResolver, uris, trashed)
}
