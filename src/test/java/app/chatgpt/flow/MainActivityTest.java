/*
 * Jobs 1 to 8: the settings app launched as Android launches it, each page driven through the
 * views that SettingsViews builds.
 */
package app.chatgpt.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import io.github.libxposed.service.XposedService;
import io.github.libxposed.service.XposedServiceHelper;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Each test drives MainActivity under Robolectric, so the window, preferences, content resolver,
 * toasts and started intents are simulated and can be read back after each click.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;
    private SharedPreferences prefs;
    /**
     * Set only by launch, so screen and open work only after launch has run in the same test.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        Fresh.reset();
        app = RuntimeEnvironment.getApplication();
        // The same preference file that SettingsProvider.PREFS names, so a test can seed values
        // before launch and then read what the pages wrote.
        prefs = app.getSharedPreferences(SettingsProvider.PREFS, Context.MODE_PRIVATE);
    }

    private View launch() {
        // setup() takes the activity through create, start, resume and visible before the first
        // idle.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Work the activity posts while starting, delayed by up to 600 ms, has run before the
        // first view is looked up.
        idle();
        return screen();
    }

    private View screen() {
        // The decor view is the window's root, so every search covers the whole visible tree and
        // not only the current page's content.
        return controller.get().getWindow().getDecorView();
    }

    private static void idle() {
        // The main looper is paused, so its clock moves only here: tasks due within the next 600
        // ms run and later ones wait for the next idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private void open(String text) {
        // Each click is followed by idle, so the page the click leads to is built before the
        // caller asserts on it.
        SettingsStart.click(screen(), text);
        idle();
    }

    /**
     * Depth-first search in child order that checks a view before its children, so the root itself
     * wins when it matches and null means no match anywhere; on the glass page it yields the
     * page's first SeekBar.
     */
    private static <T extends View> T first(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = first(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void homeToggleStoresPublishesAndAnnounces() {
        launch();
        XposedService service = new XposedService(app);
        // The service is bound after launch, so the value read below must come from the publish
        // that the toggle sets off.
        XposedServiceHelper.bind(service);
        open("启用背景");
        // A single click leaves the stored flag false, as the stored value or the true default was
        // on before.
        assertFalse(prefs.getBoolean("enabled", true));
        assertTrue(service.getRemotePreferences(SettingsProvider.PREFS)
                .getString(AppearanceSettings.REMOTE_KEY, "").startsWith("0,"));
        // Readers of the provider are told through a change notification on SettingsProvider.URI,
        // which Robolectric records instead of delivering.
        assertTrue(shadowOf(app.getContentResolver()).getNotifiedUris().stream()
                .anyMatch(notified -> notified.uri.equals(SettingsProvider.URI)));
    }

    @Test
    public void themesChooseMiuixWithItsOwnValuesAndResetThem() {
        // The classic speed of 70 and the MIUIX speed and strength are kept under separate keys,
        // so each theme page must show its own value.
        prefs.edit().putInt("speed", 70).putInt("miuix_speed", 30).putInt("miuix_strength", 80).commit();
        launch();
        open("背景主题");
        assertNotNull(SettingsStart.find(screen(), "70"));
        // Before this click the theme key reads as 0 or is unset; choosing MIUIX stores 1.
        open(BackgroundTheme.MIUIX.title);
        assertEquals(1, prefs.getInt(BackgroundTheme.KEY, 0));
        assertNotNull(SettingsStart.find(screen(), "30"));
        assertNotNull(SettingsStart.find(screen(), "80%"));
        open("恢复 Miuix 原版参数");
        // The reset removes both keys rather than writing defaults, and the strength label then
        // shows 100%.
        assertFalse(prefs.contains("miuix_speed") || prefs.contains("miuix_strength"));
        assertNotNull(SettingsStart.find(screen(), "100%"));
    }

    @Test
    public void glassAndEdgesStoreTheirControls() {
        prefs.edit().putInt("glass_blur", 80).commit();
        launch();
        open("磨砂材质");
        // The stored 80 is shown as 60 dp but is not rewritten, so the display caps the value
        // while the preference keeps it.
        assertNotNull(SettingsStart.find(screen(), "60 dp"));
        assertEquals(80, prefs.getInt("glass_blur", 0));
        // setProgress from code still reaches the page's listener, which stores the value and
        // relabels the bar with no user touch.
        first(screen(), SeekBar.class).setProgress(12);
        assertEquals(12, prefs.getInt("glass_blur", 0));
        assertNotNull(SettingsStart.find(screen(), "12 dp"));
        // Back returns to home first; the edges page is opened from there.
        controller.get().onBackPressed();
        idle();
        open("边缘与键盘");
        open("移除键盘黑色遮罩");
        assertTrue(prefs.getBoolean("ime_compat", false));
    }

    @Test
    public void aboutLinkOpensItsUrlAndMissingTargetShowsToast() {
        launch();
        open("打开 ChatGPT");
        // Robolectric has no ChatGPT app installed, so the launch cannot find a target and the
        // page shows this toast instead of throwing.
        assertEquals("未找到 ChatGPT", ShadowToast.getTextOfLatestToast());
        open("关于");
        open("GitHub 项目");
        // Robolectric records the intent instead of starting anything, so the link's action and
        // URL can be checked.
        Intent started = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("https://code.example/example-dev/ChatGPT-Flow"), started.getData());
    }

    @Test
    public void backReturnsHomeAndRecreationKeepsPageAndScroll() {
        launch();
        open("关于");
        controller.get().onBackPressed();
        idle();
        assertNotNull(SettingsStart.find(screen(), "启用背景"));
        open("关于");
        // ScrollView clamps scrollTo to its range, so 120 is kept only if the About content is at
        // least that much taller than the window.
        first(screen(), ScrollView.class).scrollTo(0, 120);
        // recreate destroys the activity and builds a new one from its saved state, so the About
        // page and its scroll offset must survive through that state.
        controller.recreate();
        idle();
        assertNull(SettingsStart.find(screen(), "启用背景"));
        assertNotNull(SettingsStart.find(screen(), "模块版本"));
        assertEquals(120, first(screen(), ScrollView.class).getScrollY());
    }
}
