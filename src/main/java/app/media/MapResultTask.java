/*
 * Runnable used with runOnUiThread so a query result reaches its callback on the UI thread. Every
 * kind passes the map through unchanged.
 */
package app.media;

import java.util.HashMap;

import channel.ResultCallback;

// Hands a HashMap produced by MediaQueryTask to a ResultCallback.
public final class MapResultTask implements Runnable {
  public final ResultCallback callback;
  public final HashMap map;
  public final int kind;

  public MapResultTask(ResultCallback callback, HashMap hashMap, int i) {
    kind = i;
    this.callback = callback;
    this.map = hashMap;
  }

  @Override
  public final void run() {
    int i = kind;
    HashMap hashMap = this.map;
    ResultCallback resultCallback = this.callback;
    switch (i) {
      case 0:
        resultCallback.success(hashMap);
        return;
      default:
        resultCallback.success(hashMap);
        return;
    }
  }
}
