/*
 * Answers queries for one fixed URI with a single-row cursor built from the stored appearance
 * preferences, and rejects every write. snapshot is also the state that SettingsSync encodes and
 * publishes, so both paths read the same defaults and clamps.
 */
package app.chatgpt.flow;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;

// Read-only provider exposing the current appearance settings as a single row.
public final class SettingsProvider extends ContentProvider {
  public static final String PREFS = "appearance";

  public static final Uri URI =
      Uri.parse("content://io.github.example.chatgptflow.settings/config");

  static BackgroundTheme theme(SharedPreferences prefs) {
    return BackgroundTheme.resolve(
        prefs.getInt(BackgroundTheme.KEY, BackgroundTheme.CLASSIC.id),
        Build.VERSION.SDK_INT);
  }

  static int speed(SharedPreferences prefs, BackgroundTheme theme) {
    // Speed and strength are stored under per-theme keys. Speed defaults to 55, and both values
    // are clamped.
    return Palette.clamp(prefs.getInt(theme.speedKey, BackgroundTheme.DEFAULT_SPEED), 1, 100);
  }

  static int strength(SharedPreferences prefs, BackgroundTheme theme) {
    return Palette.clamp(prefs.getInt(theme.strengthKey, theme.defaultStrength), 0, 100);
  }

  // Current settings as one array of values.
  static AppearanceSettings snapshot(SharedPreferences prefs) {
    BackgroundTheme theme = theme(prefs);
    return new AppearanceSettings(
        new int[] {
          prefs.getBoolean("enabled", true) ? 1 : 0,
          speed(prefs, theme),
          strength(prefs, theme),
          prefs.getBoolean("ime_compat", false) ? 1 : 0,
          prefs.getBoolean("glass_enabled", true) ? 1 : 0,
          prefs.getInt("glass_blur", 22), prefs.getInt("glass_tint", 38),
          prefs.getBoolean("footer_frosted", true) ? 1 : 0,
          theme.id
        },
        Build.VERSION.SDK_INT);
  }

  @Override public boolean onCreate() {
    return true;
  }

  @Override public Cursor query(Uri uri,
      String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    // Only the exact config URI is served; anything else throws.
    if (!URI.equals(uri)) throw new IllegalArgumentException("Unknown URI");
    SharedPreferences p = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    int[] values = snapshot(p).values();
    MatrixCursor cursor = new MatrixCursor(AppearanceSettings.COLUMNS);
    MatrixCursor.RowBuilder row = cursor.newRow();
    for (int value : values) row.add(value);
    // Registers the cursor for change notifications on URI so that its observers can requery.
    cursor.setNotificationUri(getContext().getContentResolver(), URI);
    return cursor;
  }

  @Override public String getType(Uri uri) {
    return "vnd.android.cursor.item/vnd.chatgpt.flow.config";
  }

  /**
   * All three write operations throw, which keeps the provider read-only.
   */
  @Override public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException("Read only");
  }

  @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException("Read only");
  }

  @Override public int update(Uri uri,
      ContentValues values, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException("Read only");
  }
}
