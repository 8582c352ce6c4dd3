package app.media;

import java.util.ArrayList;
import java.util.List;

import channel.ResultCallback;

// State of a background request: its input list, the callback to reply to,
// the results collected so far, a progress counter and a cancellation flag.
public final class ScanRequest {
  public final List paths;
  public final String name;
  public final ResultCallback callback;
  public final String label;
  public final ArrayList results;
  /**
   * volatile, so a cancel set on one thread is seen by reads on another.
   */
  public volatile boolean cancelled;
  public int progress;

  public ScanRequest(List paths, String name, ResultCallback callback, String label) {
    this.paths = paths;
    this.name = name;
    this.callback = callback;
    this.label = label;
    this.results = new ArrayList();
  }
}
