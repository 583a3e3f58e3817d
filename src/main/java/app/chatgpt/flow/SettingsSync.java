/*
 * Keeps one listener registered with the Xposed service helper. Whenever the service binds or
 * connect is called, publish encodes the current local snapshot and writes it to remote
 * preferences under config_v1 if it differs from what is stored.
 */
package app.chatgpt.flow;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import io.github.libxposed.service.XposedService;
import io.github.libxposed.service.XposedServiceHelper;

// Publishes the encoded appearance snapshot to the Xposed service's remote preferences.
final class SettingsSync implements XposedServiceHelper.OnServiceListener {
  private static SettingsSync instance;

  private final SharedPreferences local;
  private final Handler main = new Handler(Looper.getMainLooper());
  private XposedService service;

  private SettingsSync(SharedPreferences local) {
    this.local = local;
    XposedServiceHelper.registerListener(this);
  }

  static SettingsSync connect(SharedPreferences local) {
    // Only the first call's preferences are kept; later calls reuse that instance and just publish
    // again.
    if (instance == null) instance = new SettingsSync(local);
    instance.publish();
    return instance;
  }

  @Override public void onServiceBind(XposedService service) {
    // Bind and death callbacks are posted to the main looper, so the service field changes only
    // there.
    main.post(() -> {
      this.service = service;
      publish();
    });
  }

  @Override public void onServiceDied(XposedService service) {
    main.post(() -> {
      if (this.service == service) this.service = null;
    });
  }

  void publish() {
    if (service == null) return;
    try {
      SharedPreferences remote = service.getRemotePreferences(SettingsProvider.PREFS);
      String state = SettingsProvider.snapshot(local).encode();
      // Skipping an identical string avoids a redundant remote write.
      if (!state.equals(remote.getString(AppearanceSettings.REMOTE_KEY, null))) {
        remote.edit().putString(AppearanceSettings.REMOTE_KEY, state).apply();
      }
    } catch (RuntimeException ignored) {
    }
  }
}
