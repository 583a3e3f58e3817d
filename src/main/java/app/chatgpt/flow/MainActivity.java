/*
 * A settings screen built entirely in code, one page at a time, where each navigation rebuilds the
 * whole view tree in render and hands it to SettingsPageTransition with a direction. Every setting
 * lives in the "appearance" SharedPreferences. Each control writes its value and then calls
 * changed, which publishes through SettingsSync, notifies observers of SettingsProvider.URI and
 * redraws the live preview. A scroll offset per page is kept across page switches and saved with
 * the current page across activity recreation. onCreate must apply the theme before any view is
 * built, and must create pages before the first render.
 */
package app.chatgpt.flow;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

public final class MainActivity extends Activity {
    private static final String CHATGPT = "com.openai.chatgpt";
    private static final String PROJECT = "https://code.example/example-dev/ChatGPT-Flow";

    /**
     * The ordinal of each constant indexes offsets and is what gets saved in the state bundle, so
     * reordering constants changes what a restored state points to; title becomes the page
     * heading.
     */
    private enum Page {
        HOME("流光背景"), THEMES("背景主题"), GLASS("磨砂材质"), EDGES("边缘与键盘"), ABOUT("关于");

        final String title;

        Page(String title) {
            this.title = title;
        }
    }

    private SettingsViews ui;
    private SharedPreferences prefs;
    private SettingsSync settingsSync;
    private ThemePreview preview;
    private ScrollView scroll;
    private SettingsPageTransition pages;
    private Page page = Page.HOME;
    /**
     * One saved scroll Y per page, indexed by Page ordinal; render reads the entry for the page it
     * builds, so leaving and returning to a page restores its position.
     */
    private final int[] offsets = new int[Page.values().length];

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // The night-mode bit of the current configuration decides both the platform theme and the
        // colors passed to SettingsViews and the system bars.
        boolean dark = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
        // getIdentifier returns 0 when no style of that name exists, which is why the result is
        // checked before setTheme.
        int theme = getResources().getIdentifier(dark
                        ? "Theme.Material.NoActionBar" : "Theme.Material.Light.NoActionBar",
                "style", "android");
        if (theme != 0) {
            setTheme(theme);
        }
        ui = new SettingsViews(this, dark);
        prefs = getSharedPreferences(SettingsProvider.PREFS, MODE_PRIVATE);
        // The one-time import runs on these preferences before SettingsSync is connected to them.
        PreferenceMigration.importOnce(this, prefs);
        settingsSync = SettingsSync.connect(prefs);
        // Uses ui.background, so it has to follow the construction of ui.
        setSystemBars(dark);
        if (state != null) {
            // Clamping keeps a stale or corrupt index in range, e.g. a saved 7 with five pages
            // becomes 4 (ABOUT).
            page = Page.values()[Palette.clamp(state.getInt("page", 0), 0, Page.values().length - 1)];
            int[] saved = state.getIntArray("scroll");
            // An array of a different length is ignored, leaving every offset at 0 rather than
            // misaligning pages.
            if (saved != null && saved.length == offsets.length) {
                System.arraycopy(saved, 0, offsets, 0, offsets.length);
            }
        }
        pages = new SettingsPageTransition(this);
        pages.setBackgroundColor(ui.background);
        setContentView(pages);
        // Direction 0 marks the first build with no slide from either side.
        render(0);
    }

    private void setSystemBars(boolean dark) {
        try {
            // Both lookups and the flag change share one try, so if either method cannot be found
            // or invoked, the light-bar flags are skipped as well.
            getWindow().getClass().getMethod("setStatusBarColor", int.class).invoke(getWindow(), ui.background);
            getWindow().getClass().getMethod("setNavigationBarColor", int.class).invoke(getWindow(), ui.background);
            // In light mode the light-bar flags are set so bar icons contrast with the light
            // background; dark mode clears all flags.
            getWindow().getDecorView().setSystemUiVisibility(dark
                    ? 0 : View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } catch (ReflectiveOperationException ignored) {
            // Bar colors are optional; the theme's defaults stay in place.
        }
    }

    /**
     * Saving the scroll before page changes stores it under the page being left; going home slides
     * with -1 and any other target with 1.
     */
    private void navigate(Page next) {
        if (page == next) {
            return;
        }
        rememberPosition();
        page = next;
        render(next == Page.HOME ? -1 : 1);
    }

    private void render(int direction) {
        // Cleared so changed never invalidates a preview from the discarded tree; only pages that
        // call showPreview set it again.
        preview = null;
        LinearLayout shell = ui.column();
        shell.setBackgroundColor(ui.background);
        if (page != Page.HOME) {
            shell.addView(toolbar());
        }
        scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        // Height 0 with weight 1 lets the scroll view take whatever height remains below the
        // toolbar.
        shell.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        FrameLayout center = new FrameLayout(this);
        LinearLayout body = ui.column();
        body.setPadding(ui.dp(20), ui.dp(16), ui.dp(20), ui.dp(26));
        // The content column is never wider than the screen and never wider than ui.dp(660), and
        // it is centered when the screen is wider.
        int contentWidth = Math.min(getResources().getDisplayMetrics().widthPixels, ui.dp(660));
        center.addView(body, new FrameLayout.LayoutParams(contentWidth, -2,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        scroll.addView(center, new FrameLayout.LayoutParams(-1, -2));
        ui.heading(body, page.title);
        switch (page) {
            case HOME:
                home(body);
                break;
            case THEMES:
                themes(body);
                break;
            case GLASS:
                glass(body);
                break;
            case EDGES:
                edges(body);
                break;
            case ABOUT:
                about(body);
                break;
        }
        pages.show(shell, direction);
        // Captured in locals so the posted scroll targets this view and offset even if render runs
        // again first; posting defers it until after layout, when the content height is known.
        ScrollView shown = scroll;
        int offset = offsets[page.ordinal()];
        shown.post(() -> shown.scrollTo(0, offset));
    }

    /**
     * Only non-home pages get this row, and its single back button always returns home.
     */
    private LinearLayout toolbar() {
        LinearLayout row = ui.row();
        row.setPadding(ui.dp(12), 0, ui.dp(16), 0);
        row.addView(ui.backButton(() -> navigate(Page.HOME)), new LinearLayout.LayoutParams(ui.dp(48), ui.dp(48)));
        return row;
    }

    private void home(LinearLayout body) {
        ui.gap(body, 12);
        // Each page passes its own preview height in dp: 181 here, 210 for themes, 163 for glass.
        showPreview(body, 181);
        ui.gap(body, 14);
        toggle(ui.group(body), "启用背景", "在 ChatGPT 中显示选定主题",
                "enabled", true);
        ui.section(body, "外观设置");
        LinearLayout list = ui.group(body);
        // The subtitle shows the title of the theme currently stored in preferences.
        ui.link(list, "背景主题", currentTheme().title, () -> navigate(Page.THEMES));
        ui.divider(list);
        ui.link(list, "磨砂材质", "控件、输入框与侧栏", () -> navigate(Page.GLASS));
        ui.divider(list);
        ui.link(list, "边缘与键盘", "滚动渐隐和键盘背板", () -> navigate(Page.EDGES));
        ui.section(body, "模块");
        LinearLayout about = ui.group(body);
        ui.link(about, "关于", BuildInfo.VERSION, () -> navigate(Page.ABOUT));
        ui.gap(body, 16);
        ui.action(body, "打开 ChatGPT", this::launchChatGPT);
    }

    private void themes(LinearLayout body) {
        ui.gap(body, 12);
        showPreview(body, 210);
        ui.section(body, "选择背景");
        LinearLayout group = ui.group(body);
        BackgroundTheme selected = currentTheme();
        ui.choice(group, BackgroundTheme.CLASSIC.title, "深蓝紫和粉白淡紫，速度与强度可调",
                selected == BackgroundTheme.CLASSIC, true, () -> select(BackgroundTheme.CLASSIC));
        ui.divider(group);
        // The MIUIX choice is passed false as its second flag below API 33 and shows a requirement
        // note instead of its description.
        boolean miuixSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
        ui.choice(group, BackgroundTheme.MIUIX.title,
                miuixSupported ? "Miuix「关于」页的原始 OS3 着色器与参数"
                        : "需要 Android 13 或更新版本",
                selected == BackgroundTheme.MIUIX, miuixSupported, () -> select(BackgroundTheme.MIUIX));
        ui.section(body, "动画参数");
        LinearLayout tuning = ui.group(body);
        // Keys come from the selected theme, so each theme keeps its own speed and strength; speed
        // defaults to 55 within 1 to 100 for both themes.
        slider(tuning, "流动速度", selected.speedKey, BackgroundTheme.DEFAULT_SPEED, 1, 100, "");
        ui.divider(tuning);
        slider(tuning, "色彩强度", selected.strengthKey, selected.defaultStrength, 0, 100, "%");
        // The reset link appears only while MIUIX is the selected theme.
        if (selected == BackgroundTheme.MIUIX) {
            ui.divider(tuning);
            ui.link(tuning, "恢复 Miuix 原版参数", "速度 55 · 强度 100%",
                    this::resetMiuix);
        }
    }

    private void glass(LinearLayout body) {
        ui.gap(body, 12);
        showPreview(body, 163);
        ui.section(body, "磨砂设置");
        LinearLayout group = ui.group(body);
        toggle(group, "控件磨砂", "按钮、输入框、侧栏和菜单", "glass_enabled", true);
        ui.divider(group);
        slider(group, "模糊半径", "glass_blur", 22, 0, 60, " dp");
        ui.divider(group);
        slider(group, "材质底色浓度",
                "glass_tint", 38, 0, 100, "%");
    }

    private void edges(LinearLayout body) {
        ui.section(body, "边缘材质");
        LinearLayout edge = ui.group(body);
        toggle(edge, "原阴影区域磨砂", "聊天、侧栏和设置页面的滚动边缘",
                "footer_frosted", true);
        ui.footnote(body, "滚动边缘沿用磨砂设置中的半径与底色浓度。");
        ui.section(body, "键盘");
        LinearLayout keyboard = ui.group(body);
        toggle(keyboard, "移除键盘黑色遮罩", "将背景延伸到支持透明效果的键盘后方",
                "ime_compat", false);
        ui.footnote(body, "开启后收起并重新打开键盘。");
    }

    private void about(LinearLayout body) {
        ui.section(body, "ChatGPT Flow");
        LinearLayout info = ui.group(body);
        projectLink(info, "作者", "example-dev", "https://code.example/example-dev");
        ui.divider(info);
        ui.info(info, "模块版本", BuildInfo.VERSION);
        ui.divider(info);
        ui.info(info, "支持的 ChatGPT 版本",
                "1.2026.307 / 1.2026.314 / 1.2026.321 / 1.2026.328");
        ui.divider(info);
        projectLink(info, "GitHub 项目", null, PROJECT);
        ui.section(body, "特别鸣谢");
        LinearLayout thanks = ui.group(body);
        projectLink(thanks, "Miuix", "OS3 背景着色器和配色预设 · Apache 2.0",
                "https://github.com/compose-miuix-ui/miuix");
        ui.divider(thanks);
        projectLink(thanks, "libxposed API", "现代 Xposed 模块接口",
                "https://github.com/libxposed/api");
        ui.divider(thanks);
        projectLink(thanks, "libxposed Service", "外观设置同步和框架通信",
                "https://github.com/libxposed/service");
        ui.divider(thanks);
        projectLink(thanks, "LSPosed", "模块运行框架", "https://github.com/LSPosed/LSPosed");
    }

    /**
     * Each link opens its URL through launch, so a missing handler produces a toast rather than a
     * crash.
     */
    private void projectLink(LinearLayout parent, String title, String value, String url) {
        ui.link(parent, title, value, () -> launch(new Intent(Intent.ACTION_VIEW, Uri.parse(url))));
    }

    /**
     * A fresh ThemePreview is created on every call and stored in preview, so changed redraws
     * whichever preview the current page shows.
     */
    private void showPreview(LinearLayout parent, int heightDp) {
        FrameLayout box = new FrameLayout(this);
        preview = new ThemePreview(ui, prefs);
        box.addView(preview, new FrameLayout.LayoutParams(-1, -1));
        TextView label = ui.label("实时预览", 12, ui.text, true);
        label.setPadding(ui.dp(11), ui.dp(6), ui.dp(11), ui.dp(6));
        label.setBackground(ui.round(ui.surface, 13));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.LEFT);
        params.topMargin = ui.dp(14);
        params.leftMargin = ui.dp(14);
        box.addView(label, params);
        parent.addView(box, new LinearLayout.LayoutParams(-1, ui.dp(heightDp)));
    }

    private BackgroundTheme currentTheme() {
        return SettingsProvider.theme(prefs);
    }

    /**
     * Reselecting the current theme does nothing; otherwise the scroll is remembered first so
     * render(0) rebuilds the page at the same position with the other theme's sliders.
     */
    private void select(BackgroundTheme theme) {
        if (theme == currentTheme()) {
            return;
        }
        rememberPosition();
        prefs.edit().putInt(BackgroundTheme.KEY, theme.id).apply();
        changed();
        render(0);
    }

    /**
     * Removing both keys makes the rebuilt sliders fall back to their defaults: speed 55 and
     * MIUIX.defaultStrength.
     */
    private void resetMiuix() {
        rememberPosition();
        prefs.edit()
                .remove(BackgroundTheme.MIUIX.speedKey)
                .remove(BackgroundTheme.MIUIX.strengthKey)
                .apply();
        changed();
        render(0);
    }

    /**
     * The current value is read once while the page is built; every change writes the key
     * immediately and then propagates through changed.
     */
    private void toggle(LinearLayout parent, String title, String description, String key, boolean def) {
        ui.toggle(parent, title, description, prefs.getBoolean(key, def), value -> {
            prefs.edit().putBoolean(key, value).apply();
            changed();
        });
    }

    private void slider(LinearLayout parent, String title, String key, int def, int min, int max, String suffix) {
        // Only the displayed value is clamped: a stored glass_blur of 80 shows as 60, and the
        // stored value stays 80 until the slider is moved.
        ui.slider(parent, title, Palette.clamp(prefs.getInt(key, def), min, max), min, max, suffix, value -> {
            prefs.edit().putInt(key, value).apply();
            changed();
        });
    }

    /**
     * Runs after every preference write: publishes through SettingsSync, tells content observers
     * of SettingsProvider.URI, and redraws the preview if the current page has one.
     */
    private void changed() {
        settingsSync.publish();
        getContentResolver().notifyChange(SettingsProvider.URI, null);
        if (preview != null) {
            preview.invalidate();
        }
    }

    private void launchChatGPT() {
        // getLaunchIntentForPackage returns null when the package is not installed or has no
        // launcher entry, which shows a toast instead.
        Intent intent = getPackageManager().getLaunchIntentForPackage(CHATGPT);
        if (intent == null) {
            Toast.makeText(this, "未找到 ChatGPT", Toast.LENGTH_SHORT).show();
        } else {
            launch(intent);
        }
    }

    /**
     * Shared by the app launch and every project link; an ActivityNotFoundException becomes a
     * short toast.
     */
    private void launch(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
            Toast.makeText(this, "找不到可打开此页面的应用", Toast.LENGTH_SHORT).show();
        }
    }

    private void rememberPosition() {
        // scroll is null only before the first render has run.
        if (scroll != null) {
            offsets[page.ordinal()] = scroll.getScrollY();
        }
    }

    @Override
    protected void onPause() {
        // pages is finished before the superclass pause; it is null only if onCreate had not yet
        // created it.
        if (pages != null) {
            pages.finish();
        }
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Any page other than HOME goes back to HOME instead of closing the activity.
        if (page == Page.HOME) {
            super.onBackPressed();
        } else {
            navigate(Page.HOME);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        // Captures the visible page's scroll before the array is saved, otherwise its latest
        // position would be lost.
        rememberPosition();
        state.putInt("page", page.ordinal());
        state.putIntArray("scroll", offsets);
        super.onSaveInstanceState(state);
    }
}
