/*
 * The settings app's start in its host here, Robolectric: launches MainActivity as Android does,
 * opens the themes page (with MIUIX chosen) and the glass page, saves a picture of each screen
 * under target/ and prints the texts shown. Run: mvn test -Dtest=SettingsStart
 */
package app.chatgpt.flow;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Runs under Robolectric with native graphics and a fixed 393 by 851 dp xhdpi screen, so the decor
 * view has a real size for the captures and the text lookups below find laid-out views.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w393dp-h851dp-xhdpi")
public class SettingsStart {
    static {
        // Set in the static initializer so the property is already in place when the class is
        // loaded and before the test method runs; show relies on it to take its pictures through
        // the hardware renderer.
        System.setProperty("robolectric.pixelCopyRenderMode", "hardware");
    }

    @Test
    public void start() throws Exception {
        // setup() takes the activity through create, start, resume and visible, so the decor view
        // is attached and measured before the first capture.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = activity.getWindow().getDecorView();
        // Each step clicks by visible text, then captures, so every picture shows the page reached
        // by the clicks before it.
        show(activity.getWindow(), "home");
        click(screen, "背景主题");
        click(screen, BackgroundTheme.MIUIX.title);
        show(activity.getWindow(), "themes");
        activity.onBackPressed();
        // Lets the back navigation finish before the next lookup searches the decor view again.
        frames();
        click(screen, "磨砂材质");
        show(activity.getWindow(), "glass");
    }

    /**
     * Advances the main looper by 400 ms of simulated time, running posted work and animations due
     * in that window.
     */
    private static void frames() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /**
     * The bitmap takes the decor view's current size, so the window must be laid out; a zero width
     * or height makes createBitmap throw.
     */
    private static void show(Window window, String name) throws Exception {
        frames();
        View screen = window.getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                Bitmap.Config.ARGB_8888);
        // Drawn as Android draws a window, through the hardware renderer, so shaders and glass show.
        PixelCopy.request(window, bitmap, result -> { }, new Handler(Looper.getMainLooper()));
        // The copy result is delivered through the main-looper handler, so the looper is idled
        // again before the bitmap is written.
        frames();
        // FileOutputStream needs target/ to exist and fails otherwise.
        String file = "target/settings-" + name + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + name + " (" + file + ")");
        texts(window.getDecorView());
    }

    /**
     * Depth-first in child order; only TextViews that are shown print, and a Button, being a
     * TextView, prints its label too.
     */
    private static void texts(View view) {
        if (view instanceof TextView && view.isShown()) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i));
        }
    }

    static void click(View screen, String text) {
        // find returns the label itself; the loop climbs to the first clickable ancestor, because
        // the rows carry the listener rather than their labels. No match gives null and a
        // NullPointerException.
        View view = find(screen, text);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        frames();
    }

    /**
     * Pre-order search where the first match wins; contentEquals compares characters, so styled
     * text matches plain text.
     */
    static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
