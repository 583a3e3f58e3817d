/*
 * Every lifecycle call bumps the generation. A refresh id from newRefresh therefore stays current
 * only until the next resume, pause, destroy or refresh.
 */
package app.chatgpt.flow;

import java.lang.ref.WeakReference;

// Tracks the host activity and a generation counter that invalidates stale refreshes.
public final class RenderSession {
  private WeakReference<Object> owner = new WeakReference<>(null);
  private boolean resumed;

  private long generation;

  public void resume(Object activity) {
    owner = new WeakReference<>(activity);
    resumed = true;
    generation++;
  }

  public void pause() {
    resumed = false;
    generation++;
  }

  public void destroy() {
    resumed = false;
    owner.clear();
    generation++;
  }

  public boolean isResumed() {
    return resumed && owner.get() != null;
  }

  // Drawing needs all three conditions and a live owner.
  public boolean visualsAllowed(boolean enabled, boolean viewSceneReady, boolean moduleReady) {
    return enabled && viewSceneReady && moduleReady && owner.get() != null;
  }

  // Starts a new generation; ids from earlier refreshes stop being current.
  public long newRefresh() {
    return ++generation;
  }

  public boolean current(long sessionId) {
    // Example: newRefresh returns 5, then pause raises the counter to 6. After that, current(5) is
    // false even if a later resume makes the session resumed again.
    return isResumed() && generation == sessionId;
  }
}
