/*
 * Test helper: clears the static state that outlives one Robolectric test (the SettingsSync
 * instance and the service helper's listeners).
 */
package app.chatgpt.flow;

import io.github.libxposed.service.XposedServiceHelper;
import java.lang.reflect.Field;
import java.util.List;

final class Fresh {
  static void reset() throws ReflectiveOperationException {
    Field instance = SettingsSync.class.getDeclaredField("instance");
    instance.setAccessible(true);
    instance.set(null, null);
    Field listeners = XposedServiceHelper.class.getDeclaredField("listeners");
    listeners.setAccessible(true);
    ((List<?>) listeners.get(null)).clear();
  }

  private Fresh() {}
}
