/*
 * Listener that keeps an event sink only between onAttach and onDetach. The kind chosen at
 * construction fixes which slot holds it: one of two activity fields, or this object's own target.
 */
package app.media;

import events.Listener;

import channel.EventSink;

import me.veltelor.video_player_app.MainActivity;

// Stores the attached EventSink and clears it on detach: on MainActivity for
// kinds 0 and 1, otherwise in this object's own target field.
public final class ListenerHolder implements Listener {
  public final int kind;
  public Object target;

  /**
   * The no-argument form selects kind 2, so target starts null and later holds the sink itself.
   */
  public ListenerHolder() {
    kind = 2;
  }

  /**
   * Kinds 0 and 1 cast target to MainActivity on every call. With kind 2, the activity stored here
   * is overwritten by the first attach.
   */
  public ListenerHolder(int i, MainActivity mainActivity) {
    this.kind = i;
    this.target = mainActivity;
  }

  @Override
  public final void onDetach(Object obj) {
    switch (kind) {
      case 0:
        ((MainActivity) target).intentEventSink = null;
        return;
      case 1:
        ((MainActivity) target).pipEventSink = null;
        return;
      default:
        target = null;
        return;
    }
  }

  @Override
  public final void onAttach(Object obj, EventSink eventSink) {
    switch (kind) {
      case 0:
        ((MainActivity) target).intentEventSink = eventSink;
        return;
      case 1:
        ((MainActivity) target).pipEventSink = eventSink;
        return;
      default:
        target = eventSink;
        return;
    }
  }
}
