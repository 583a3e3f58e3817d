/*
 * Stand-in for the libxposed service helper: keeps the registered listeners and, as the host's
 * part, tells them when a service binds or dies.
 */
package io.github.libxposed.service;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class XposedServiceHelper {
  public interface OnServiceListener {
    void onServiceBind(XposedService service);

    void onServiceDied(XposedService service);
  }

  private static final List<OnServiceListener> listeners = new CopyOnWriteArrayList<>();

  private XposedServiceHelper() {}

  public static void registerListener(OnServiceListener listener) {
    listeners.add(listener);
  }

  // The host's part.

  public static void bind(XposedService service) {
    for (OnServiceListener listener : listeners) listener.onServiceBind(service);
  }

  public static void died(XposedService service) {
    for (OnServiceListener listener : listeners) listener.onServiceDied(service);
  }
}
