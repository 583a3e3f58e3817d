/*
 * Jobs 11 to 13: FlowModule started as the framework starts it (ModuleStart does the framework's
 * part), in and out of the target package, drawing the conversation background and following the
 * target's lifecycle and the settings from remote preferences or the provider.
 */
package app.chatgpt.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import io.github.libxposed.api.XposedModule;
import io.github.libxposed.service.XposedService;
import kotlin.jvm.functions.Function1;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * Each test loads a new module instance, installs the target build and makes a node that counts
 * redraw requests. It then drives the module through ModuleStart's hooks and checks the drawn
 * frames and the log.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FlowModuleTest {
    /**
     * Passed as the scaffold background; flat(frame, BASE) means the frame shows only this colour,
     * with no flow drawn over it.
     */
    private static final int BASE = 0xFF102030;

    private Application app;
    private XposedModule module;
    private Activity activity;
    private Object node;
    /**
     * An array so the lambda passed to node can increment it; each redraw request the node gets
     * adds one.
     */
    private final int[] redraws = {0};

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        module = ModuleStart.load();
        // Version code 2630709 is the build the module's log reports it initialized for; other
        // tests reinstall a different code to force a mismatch.
        ModuleStart.install(app, 2630709);
        node = ModuleStart.node(() -> redraws[0]++);
    }

    /**
     * With remote false, no remote preferences are attached, so the module has only the provider
     * to read. Preferences come before onPackageReady, then the activity is created and resumed.
     */
    private void start(boolean remote) throws Throwable {
        if (remote) module.attachRemotePreferences(new XposedService(app)::getRemotePreferences);
        ModuleStart.ready(module, ModuleStart.TARGET, ModuleStart.class.getClassLoader());
        activity = ModuleStart.create(module);
        ModuleStart.resume(module, activity);
    }

    private Bitmap frame() throws Throwable {
        // A fresh tagged scaffold on each call, drawn at 60 by 120, which keeps flat's pixel scan
        // to 7200 pixels.
        return ModuleStart.draw(ModuleStart.scaffold(module, ModuleStart.CHAT_TAG, BASE), node, 60, 120);
    }

    /**
     * True only when every pixel equals the colour; returns at the first difference.
     */
    private static boolean flat(Bitmap bitmap, int color) {
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) if (bitmap.getPixel(x, y) != color) return false;
        }
        return true;
    }

    private static boolean logged(String start) {
        // Matches by prefix, so the rest of a multi-line message does not affect the check.
        return ShadowLog.getLogsForTag("ChatGPTFlow").stream().anyMatch(item -> item.msg.startsWith(start));
    }

    @Test
    public void onPackageReadyIgnoresOtherPackagesAndUnsupportedBuilds() {
        ModuleStart.ready(module, "com.example.other", ModuleStart.class.getClassLoader());
        assertTrue(module.hookedMethods().isEmpty());
        // A loader with a null parent reaches only bootstrap classes, so the target classes are
        // missing and the module logs and hooks nothing.
        ModuleStart.ready(module, ModuleStart.TARGET, new ClassLoader(null) { });
        assertTrue(module.hookedMethods().isEmpty());
        assertTrue(logged("Unsupported ChatGPT build or missing Compose adapter"));
    }

    @Test
    public void taggedScaffoldAnimatesWhileResumedAndStopsOnPause() throws Throwable {
        start(true);
        assertTrue(logged("ChatGPT Flow 1.0.46 initialized for ChatGPT build 2630709"));
        Bitmap first = frame();
        assertFalse(flat(first, first.getPixel(0, 0)));
        ModuleStart.frames(500);
        // After 500 ms of looper time the animation must have asked the node to redraw at least
        // once, and the next frame must differ from the first.
        assertTrue(redraws[0] > 0);
        assertFalse(first.sameAs(frame()));
        ModuleStart.pause(module, activity);
        // After pause, another 500 ms must add no redraw requests.
        int paused = redraws[0];
        ModuleStart.frames(500);
        assertEquals(paused, redraws[0]);
    }

    @Test
    public void scaffoldIsLeftAloneWhenUntaggedOrTheBuildDiffers() throws Throwable {
        start(true);
        // An untagged chain gets no draw-behind element, so scaffold gives null.
        assertNull(ModuleStart.scaffold(module, null, BASE));
        // Reinstalling one version code lower and resuming makes the module check the build again,
        // log the mismatch and stop adding the element.
        ModuleStart.install(app, 2630708);
        ModuleStart.resume(module, activity);
        assertTrue(logged("ChatGPT build 2630708 does not match Compose mapping 2630709"));
        assertNull(ModuleStart.scaffold(module, ModuleStart.CHAT_TAG, BASE));
    }

    @Test
    public void remoteConfigReachesTheNextFrame() throws Throwable {
        start(true);
        assertFalse(flat(frame(), BASE));
        new XposedService(app).getRemotePreferences(SettingsProvider.PREFS).edit()
                .putString(AppearanceSettings.REMOTE_KEY, "0,55,70,0,1,22,38,1,0").commit();
        ModuleStart.frames(0);
        assertTrue(flat(frame(), BASE));
    }

    @Test
    public void withoutRemotePreferencesTheProviderIsReadAndFollowed() throws Throwable {
        app.getSharedPreferences(SettingsProvider.PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean("enabled", false).commit();
        start(false);
        assertTrue(flat(frame(), BASE));
        app.getSharedPreferences(SettingsProvider.PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean("enabled", true).commit();
        // The notify on the provider URI is what makes the module read the preferences again;
        // frames(0) lets that work run before the frame is drawn.
        app.getContentResolver().notifyChange(SettingsProvider.URI, null);
        ModuleStart.frames(0);
        assertFalse(flat(frame(), BASE));
    }
}
