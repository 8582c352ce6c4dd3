/*
 * Runnable that either frees the activity's shared metadata retriever or cancels a move, depending
 * on kind, so the work can be posted to run on another thread.
 */
package app.media;

import android.media.MediaMetadataRetriever;

import me.veltelor.video_player_app.MainActivity;

// Kinds 0 and 2 release any active MediaMetadataRetriever and clear the
// stored media path; kind 1 calls cancelMove().
public final class ReleaseRetrieverTask implements Runnable {
  public final MainActivity activity;
  public final int kind;

  public ReleaseRetrieverTask(int i, MainActivity activity) {
    kind = i;
    this.activity = activity;
  }

  @Override
  public final void run() {
    int i = kind;
    MainActivity mainActivity = activity;
    switch (i) {
      case 0:
        // Errors from release() are swallowed, so the fields below are cleared even when releasing
        // fails.
        try {
          MediaMetadataRetriever mediaMetadataRetriever = mainActivity.retriever;
          if (mediaMetadataRetriever != null) mediaMetadataRetriever.release();
        } catch (Exception e) {
        }
        // Clearing both fields together means later code finds neither a retriever nor its path,
        // rather than a released retriever.
        mainActivity.retriever = null;
        mainActivity.mediaPath = null;
        return;
      case 1:
        mainActivity.cancelMove();
        return;
      // Same steps as kind 0, preceded by a dereference that fails early on a null activity.
      default:
        mainActivity.getClass();
        try {
          MediaMetadataRetriever mediaMetadataRetriever2 = mainActivity.retriever;
          if (mediaMetadataRetriever2 != null) mediaMetadataRetriever2.release();
        } catch (Exception e2) {
        }
        mainActivity.retriever = null;
        mainActivity.mediaPath = null;
        return;
    }
  }
}
