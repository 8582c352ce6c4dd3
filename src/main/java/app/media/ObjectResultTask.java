/*
 * Runnable carrying two objects whose roles depend on kind: first is always the receiver and
 * second the payload, delivered on whichever thread runs it.
 */
package app.media;

import java.util.ArrayList;

import channel.ResultCallback;

import fonts.FontCallback;

import android.graphics.Typeface;

// Kind 0 hands a list to a ResultCallback; other kinds pass a Typeface to a
// FontCallback.
public final class ObjectResultTask implements Runnable {
  public final int kind;
  public final Object first;
  public final Object second;

  public ObjectResultTask(int i, Object obj, Object obj2) {
    kind = i;
    this.first = obj;
    this.second = obj2;
  }

  @Override
  public final void run() {
    int i = kind;
    Object obj = this.second;
    Object obj2 = this.first;
    switch (i) {
      case 0:
        ResultCallback resultCallback = (ResultCallback) obj2;
        ArrayList arrayList = (ArrayList) obj;
        resultCallback.success(arrayList);
        return;
      // For any kind but 0, first must be a FontCallback and second a Typeface, or the casts
      // throw.
      default:
        ((FontCallback) obj2).onFontLoaded((Typeface) obj);
        return;
    }
  }
}
