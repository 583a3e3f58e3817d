/*
 * Copies settings once from a content provider into local preferences. It exits early when the
 * marker is set or any known key already exists locally. Otherwise it reads the first row, copies
 * the flags and the clamped values, and sets the marker whether or not the query succeeded.
 */
package app.chatgpt.flow;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

// Imports settings from the legacy provider once, unless local values already exist.
final class PreferenceMigration {
  private static final String DONE = "legacy_import_checked";
  private static final String[] FLAGS = {
    "enabled", "ime_compat", "glass_enabled", "footer_frosted"
  };
  private static final String[] VALUES = {
    "speed", "strength", "glass_blur", "glass_tint"
  };
  /**
   * MIN and MAX are parallel to VALUES, so speed is limited to 1–100 and glass_blur to 0–60.
   */
  private static final int[] MIN = {1, 0, 0, 0};
  private static final int[] MAX = {100, 100, 60, 100};

  static void importOnce(Context context, SharedPreferences prefs) {
    if (prefs.getBoolean(DONE, false)) return;
    for (String flag : FLAGS) if (prefs.contains(flag)) {
      prefs.edit().putBoolean(DONE, true).apply(); return;
    }
    for (String value : VALUES) if (prefs.contains(value)) {
      prefs.edit().putBoolean(DONE, true).apply(); return;
    }
    SharedPreferences.Editor editor = prefs.edit();
    Cursor cursor = null;
    try {
      cursor = context.getContentResolver().query(
          Uri.parse("content://app.chatgpt.flow.settings/config"), null, null, null, null);
      if (cursor != null && cursor.moveToFirst()) {
        for (String flag : FLAGS) {
          int index = cursor.getColumnIndex(flag);
          if (index >= 0 && !cursor.isNull(index)) {
            // Only a stored 1 becomes true; any other number becomes false.
            editor.putBoolean(flag, cursor.getInt(index) == 1);
          }
        }
        for (int i = 0; i < VALUES.length; i++) {
          int index = cursor.getColumnIndex(VALUES[i]);
          if (index >= 0 && !cursor.isNull(index)) {
            editor.putInt(VALUES[i], Palette.clamp(
                cursor.getInt(index), MIN[i], MAX[i]));
          }
        }
      }
    } catch (RuntimeException ignored) {
    } finally {
      if (cursor != null) cursor.close();
    }
    // The marker is written together with the copied values in one apply, even after an exception,
    // so a failed query is not retried.
    editor.putBoolean(DONE, true).apply();
  }

  private PreferenceMigration() {}
}
