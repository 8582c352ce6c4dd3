/*
 * Runnable that delivers a captured boolean on whichever thread runs it. The kind fixed in the
 * constructor decides whether value is treated as a reply callback or as a holder whose nested
 * flag is set.
 */
package app.media;

import channel.ResultCallback;

import state.StateHolder;

// Kinds 0 and 1 hand a boolean to a ResultCallback; other kinds store it on
// a StateHolder.
public final class BooleanResultTask implements Runnable {
  public final int kind;
  public final Object value;
  public final boolean flag;

  public BooleanResultTask(Object obj, boolean z, int i) {
    kind = i;
    this.value = obj;
    this.flag = z;
  }

  @Override
  public final void run() {
    int i = kind;
    boolean z = flag;
    Object obj = value;
    switch (i) {
      case 0:
        ResultCallback resultCallback = (ResultCallback) obj;
        resultCallback.success(Boolean.valueOf(z));
        return;
      case 1:
        ResultCallback resultCallback2 = (ResultCallback) obj;
        resultCallback2.success(Boolean.valueOf(z));
        return;
      // With any kind other than 0 or 1, value must be a StateHolder, or the cast throws
      // ClassCastException.
      default:
        ((StateHolder) obj).state.data.flag = z;
        return;
    }
  }
}
