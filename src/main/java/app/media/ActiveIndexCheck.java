package app.media;

import functions.Supplier;

import me.veltelor.video_player_app.MainActivity;

// Returns true once the activity's counter no longer equals the captured index.
public final class ActiveIndexCheck implements Supplier {
  public final int index;
  public final MainActivity activity;

  public ActiveIndexCheck(int index, MainActivity activity) {
    this.index = index;
    this.activity = activity;
  }

  @Override
  public final Object invoke() {
    // The counter is read on every call and never cached, so the answer turns true as soon as the
    // counter moves away from index.
    return Boolean.valueOf(index != activity.counter.get());
  }
}
