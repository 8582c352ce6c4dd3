package app.media;

import android.media.MediaScannerConnection;
import android.net.Uri;

import callbacks.BooleanCallbackLambda;

import host.AppCompanion;

import me.veltelor.video_player_app.MainActivity;

// Reports true to the callback once a media scan completes.
public final class MediaScanListener implements MediaScannerConnection.OnScanCompletedListener {
  public final BooleanCallbackLambda callback;

  public MediaScanListener(BooleanCallbackLambda booleanCallbackLambda) {
    this.callback = booleanCallbackLambda;
  }

  @Override
  public final void onScanCompleted(String path, Uri uri) {
    AppCompanion companion = MainActivity.Companion;
    // path and uri are ignored, so true is reported even when uri is null.
    callback.invoke(Boolean.TRUE);
  }
}
