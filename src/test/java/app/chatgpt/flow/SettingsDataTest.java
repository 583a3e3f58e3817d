/*
 * Jobs 8 to 10 below the screen: the provider's row, the one-time import, the publishing to the
 * Xposed service and the encoded form that both ends share.
 */
package app.chatgpt.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import io.github.libxposed.service.XposedService;
import io.github.libxposed.service.XposedServiceHelper;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsDataTest {
  private Application app;
  private SharedPreferences prefs;

  @Before public void setUp() throws Exception {
    Fresh.reset();
    app = RuntimeEnvironment.getApplication();
    // Robolectric registers OldProvider under this authority, so PreferenceMigration's queries
    // there reach it.
    Robolectric.setupContentProvider(OldProvider.class, "app.chatgpt.flow.settings");
    prefs = app.getSharedPreferences(SettingsProvider.PREFS, Context.MODE_PRIVATE);
  }

  @Test public void providerAnswersItsUriWithOneClampedRowAndRefusesTheRest() {
    prefs.edit().putInt("background_theme", 1).putInt("miuix_speed", 0)
        .putInt("glass_blur", 80).putBoolean("enabled", false).commit();
    ContentResolver resolver = app.getContentResolver();
    try (Cursor cursor = resolver.query(SettingsProvider.URI, null, null, null, null)) {
      // The cursor's columns are AppearanceSettings.COLUMNS in the same order, and it holds
      // exactly one row.
      assertEquals(Arrays.asList(AppearanceSettings.COLUMNS),
          Arrays.asList(cursor.getColumnNames()));
      assertEquals(1, cursor.getCount());
      cursor.moveToFirst();
      int[] row = new int[AppearanceSettings.COLUMNS.length];
      for (int i = 0; i < row.length; i++) row[i] = cursor.getInt(i);
      // enabled=false leads the row with 0, and glass_blur 80 comes out as 60, the same cap the
      // migration keeps for 99.
      assertEquals("[0, 1, 100, 0, 1, 60, 38, 1, 1]", Arrays.toString(row));
    }
    Uri other = Uri.parse("content://io.github.example.chatgptflow.settings/other");
    // A URI other than SettingsProvider.URI is refused, and inserts, updates and deletes are all
    // refused, so the provider only answers that one read.
    assertThrows(IllegalArgumentException.class,
        () -> resolver.query(other, null, null, null, null));
    assertThrows(UnsupportedOperationException.class,
        () -> resolver.insert(SettingsProvider.URI, new ContentValues()));
    assertThrows(UnsupportedOperationException.class,
        () -> resolver.update(SettingsProvider.URI, new ContentValues(), null, null));
    assertThrows(UnsupportedOperationException.class,
        () -> resolver.delete(SettingsProvider.URI, null, null));
  }

  /** The older provider that PreferenceMigration reads; a null row makes its query fail. */
  public static class OldProvider extends ContentProvider {
    /**
     * Static, so a test can set it before the provider instance Robolectric created reads it; a
     * test that relies on it sets it first.
     */
    static MatrixCursor row;

    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
      // Stands in for a failing older provider, so migrationSkipsLocalValuesAndMarksAFailedQuery
      // can check that the failure is absorbed.
      if (row == null) throw new IllegalStateException("provider failed");
      return row;
    }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
  }

  @Test public void migrationImportsOnceWithFlagsFromOneAndClampedValues() {
    MatrixCursor old = new MatrixCursor(new String[] {"enabled", "ime_compat", "speed", "glass_blur"});
    old.addRow(new Object[] {2, 1, 0, 99});
    OldProvider.row = old;
    PreferenceMigration.importOnce(app, prefs);
    // Only 1 counts as true, so the 2 stored for enabled imports as false.
    assertFalse(prefs.getBoolean("enabled", true));
    assertTrue(prefs.getBoolean("ime_compat", false));
    // A speed of 0 is raised to 1, and glass_blur 99 is capped at 60.
    assertEquals(1, prefs.getInt("speed", -1));
    assertEquals(60, prefs.getInt("glass_blur", -1));
    // Columns missing from the old row write nothing, not even defaults.
    assertFalse(prefs.contains("strength"));

    prefs.edit().clear().putBoolean("legacy_import_checked", true).commit();
    // With the checked flag set, nothing is imported even though OldProvider.row still holds data.
    PreferenceMigration.importOnce(app, prefs);
    assertFalse(prefs.contains("enabled"));
  }

  @Test public void migrationSkipsLocalValuesAndMarksAFailedQuery() {
    MatrixCursor old = new MatrixCursor(new String[] {"speed"});
    old.addRow(new Object[] {9});
    OldProvider.row = old;
    prefs.edit().putInt("glass_tint", 5).commit();
    PreferenceMigration.importOnce(app, prefs);
    // A local value already present, here glass_tint, blocks the import, but the checked flag is
    // still written.
    assertFalse(prefs.contains("speed"));
    assertTrue(prefs.getBoolean("legacy_import_checked", false));

    prefs.edit().clear().commit();
    OldProvider.row = null;
    PreferenceMigration.importOnce(app, prefs);
    // The provider's exception does not escape importOnce, and the checked flag is the only key
    // written.
    assertEquals(1, prefs.getAll().size());
    assertTrue(prefs.getBoolean("legacy_import_checked", false));
  }

  @Test public void syncPublishesOnBindSkipsTheSameValueAndStopsAfterDeath() {
    // connect runs before the service is bound, so the first value is published on bind.
    SettingsSync sync = SettingsSync.connect(prefs);
    XposedService service = new XposedService(app);
    SharedPreferences remote = service.getRemotePreferences(SettingsProvider.PREFS);
    XposedServiceHelper.bind(service);
    shadowOf(Looper.getMainLooper()).idle();
    // The default preferences encode to this string.
    assertEquals("1,55,70,0,1,22,38,1,0", remote.getString("config_v1", null));

    int[] writes = {0};
    remote.registerOnSharedPreferenceChangeListener((p, key) -> writes[0]++);
    sync.publish();
    shadowOf(Looper.getMainLooper()).idle();
    // Publishing an unchanged value makes no write, so the listener counts none.
    assertEquals(0, writes[0]);

    // After the service dies, later publishes reach nothing and the remote value keeps the old
    // string.
    XposedServiceHelper.died(service);
    shadowOf(Looper.getMainLooper()).idle();
    prefs.edit().putBoolean("enabled", false).commit();
    sync.publish();
    assertEquals("1,55,70,0,1,22,38,1,0", remote.getString("config_v1", null));
  }

  @Test public void decodeRoundTripsAndRejectsMalformedStrings() {
    AppearanceSettings settings = AppearanceSettings.decode("0,20,30,1,0,12,50,0,1", 35);
    // Nine numeric fields decode and encode back to the same text.
    assertEquals("0,20,30,1,0,12,50,0,1", settings.encode());
    // Eight fields, an empty trailing field, a non-number or null all decode to null.
    assertNull(AppearanceSettings.decode("0,20,30,1,0,12,50,0", 35));
    assertNull(AppearanceSettings.decode("0,20,30,1,0,12,50,0,", 35));
    assertNull(AppearanceSettings.decode("0,20,x,1,0,12,50,0,1", 35));
    assertNull(AppearanceSettings.decode(null, 35));
  }
}
