package app.media;

import host.ProcessHandler;

// kill() ends the app's own process; release() does nothing.
public final class ProcessKiller implements ProcessHandler {
  @Override
  public final void release() {
  }

  @Override
  public final void kill() {
    // Ends the whole process, every thread included, not just the activity.
    android.os.Process.killProcess(android.os.Process.myPid());
  }
}
