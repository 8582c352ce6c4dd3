/*
 * Adapter from the media scanner's completion callback to a boolean callback. It ignores path and
 * uri, so true is reported even when uri is null.
 */
package app.media;

import android.media.MediaScannerConnection;
import android.net.Uri;

import callbacks.BooleanCallbackLambda;

// Reports true to the callback once a media scan completes.
public final class MediaScanListener implements MediaScannerConnection.OnScanCompletedListener {
  public final BooleanCallbackLambda callback;

  public MediaScanListener(BooleanCallbackLambda booleanCallbackLambda) {
    this.callback = booleanCallbackLambda;
  }

  @Override
  public final void onScanCompleted(String path, Uri uri) {
    callback.invoke(Boolean.TRUE);
  }
}
