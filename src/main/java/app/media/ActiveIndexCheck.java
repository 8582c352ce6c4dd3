package app.media;

import kotlin.jvm.functions.Function0;

import me.veltelor.video_player_app.MainActivity;

// Returns true once the activity's counter no longer equals the captured index.
public final class ActiveIndexCheck implements Function0<Boolean> {
  public final int index;
  public final MainActivity activity;

  public ActiveIndexCheck(int index, MainActivity activity) {
    this.index = index;
    this.activity = activity;
  }

  @Override
  public final Boolean invoke() {
    // The counter is read on every call and never cached, so the answer turns true as soon as the
    // counter moves away from index.
    return Boolean.valueOf(index != activity.counter.get());
  }
}
