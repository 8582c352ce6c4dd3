/*
 * Runnable that passes a captured byte array, as given, to a reply callback on whichever thread
 * runs it, such as one posted through runOnUiThread. Kind has no effect on the outcome.
 */
package app.media;

import channel.ResultCallback;

// Hands a byte array to a ResultCallback; every kind does the same.
public final class ByteResultTask implements Runnable {
  public final ResultCallback callback;
  public final byte[] data;
  public final int kind;

  public ByteResultTask(ResultCallback callback, byte[] bArr, int i) {
    kind = i;
    this.callback = callback;
    this.data = bArr;
  }

  @Override
  public final void run() {
    int i = kind;
    byte[] bArr2 = data;
    ResultCallback resultCallback = callback;
    switch (i) {
      case 0:
        resultCallback.success(bArr2);
        return;
      case 1:
        resultCallback.success(bArr2);
        return;
      default:
        resultCallback.success(bArr2);
        return;
    }
  }
}
