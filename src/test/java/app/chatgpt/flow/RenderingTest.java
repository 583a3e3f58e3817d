/*
 * The drawing that the preview and the module share, on the canvases Android gives them: the
 * preview (ThemePreview), the MIUIX shader through FlowRenderer, glass panels (GlassRenderer),
 * the frosted band (FooterFrostedRenderer with FooterFrostedGeometry) and the IME backing
 * (ImeWindowCompat). Hardware canvases are a window's views drawn through PixelCopy.
 */
package app.chatgpt.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import java.time.Duration;
import java.util.function.Consumer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * NATIVE graphics mode makes Robolectric draw real pixels, so bitmaps can be compared pixel by
 * pixel.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RenderingTest {
    private static final int BASE = 0xFF1B1D2A;

    static {
        // Set in a static initializer so the property is in place when the class loads, before any
        // test makes PixelCopy render the window's views through the hardware renderer.
        System.setProperty("robolectric.pixelCopyRenderMode", "hardware");
    }

    private Activity activity;

    @Before
    public void setUp() {
        // A bare Activity serves only as the host window; its content view is replaced on each
        // capture.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Shows view at width by height in the activity's window and copies what the window draws. */
    private Bitmap capture(View view, int width, int height) {
        activity.setContentView(view, new ViewGroup.LayoutParams(width, height));
        // Lets layout and posted work settle before the window is copied.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View decor = activity.getWindow().getDecorView();
        // PixelCopy fills a bitmap the size of the whole window; it is cropped to the view
        // afterwards.
        Bitmap window = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        // The callback and its result code are ignored; the copy is complete once the main looper
        // idles on the next line.
        PixelCopy.request(activity.getWindow(), window, result -> { }, new Handler(Looper.getMainLooper()));
        shadowOf(Looper.getMainLooper()).idle();
        int[] at = new int[2];
        // The view's offset in the window, such as below an action bar, gives the crop origin.
        view.getLocationInWindow(at);
        return Bitmap.createBitmap(window, at[0], at[1], width, height);
    }

    private Bitmap capture(Consumer<Canvas> draw, int width, int height) {
        return capture(new View(activity) {
            @Override protected void onDraw(Canvas canvas) {
                // Makes each test fail unless the drawing goes through the hardware canvas it is
                // meant to test.
                assertTrue(canvas.isHardwareAccelerated());
                draw.accept(canvas);
            }
        }, width, height);
    }

    /**
     * Right and bottom are exclusive and every pixel is compared with the one at left, top;
     * flat(band, 0, 121, 100, 200) checks rows 121 to 199.
     */
    private static boolean flat(Bitmap bitmap, int left, int top, int right, int bottom) {
        int color = bitmap.getPixel(left, top);
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) if (bitmap.getPixel(x, y) != color) return false;
        }
        return true;
    }

    @Test
    public void previewAnimatesWhenEnabledAndIsFlatWhenOff() {
        SharedPreferences prefs = activity.getSharedPreferences(SettingsProvider.PREFS, Context.MODE_PRIVATE);
        // Glass is off first, so the first two captures show only the background.
        prefs.edit().putBoolean("glass_enabled", false).commit();
        SettingsViews ui = new SettingsViews(activity, false);
        Bitmap on = capture(new ThemePreview(ui, prefs), 200, 120);
        assertFalse(flat(on, 20, 20, 180, 100));
        prefs.edit().putBoolean("enabled", false).commit();
        Bitmap off = capture(new ThemePreview(ui, prefs), 200, 120);
        assertTrue(flat(off, 20, 20, 180, 100));
        // With the background off, the preview fills with the view set's own background color.
        assertEquals(ui.background, off.getPixel(100, 60));
        prefs.edit().putBoolean("glass_enabled", true).commit();
        // Turning glass on does not bring drawing back while the background is off.
        assertTrue(flat(capture(new ThemePreview(ui, prefs), 200, 120), 20, 20, 180, 100));
    }

    @Test
    public void miuixShaderPaintsAGradientThatMovesOverTime() {
        FlowRenderer renderer = new FlowRenderer();
        renderer.setTheme(BackgroundTheme.MIUIX);
        // The two frames differ only in the last argument, 1_000 against 61_000, so the differing
        // pixels come from that value.
        Bitmap early = capture(canvas -> renderer.drawAt(canvas, 120, 160, BASE, BASE, true, 55, 100, 1_000), 120, 160);
        assertFalse(flat(early, 0, 0, 120, 160));
        Bitmap late = capture(canvas -> renderer.drawAt(canvas, 120, 160, BASE, BASE, true, 55, 100, 61_000), 120, 160);
        assertFalse(early.sameAs(late));
    }

    @Test
    public void glassPanelDrawsBackdropInsideItsClipWithTintOverIt() {
        FlowRenderer backdrop = new FlowRenderer();
        RectF panel = new RectF(20, 20, 80, 60);
        // An array holds the result because a lambda can only capture effectively final locals.
        boolean[] drawn = new boolean[1];
        Bitmap tinted = capture(canvas -> {
            canvas.drawColor(Color.RED);
            drawn[0] = new GlassRenderer().draw(canvas, panel, 0, 0, 0, 0, backdrop, 100, 80,
                    BASE, 0xFF404040, 55, 70, 1_000, 1f, 0, 60, false);
        }, 100, 80);
        assertTrue(drawn[0]);
        // Pixels outside the 20,20 to 80,60 panel stay red, so the panel draws only inside its
        // clip.
        assertEquals(Color.RED, tinted.getPixel(10, 10));
        assertEquals(Color.RED, tinted.getPixel(85, 65));
        assertNotEquals(Color.RED, tinted.getPixel(50, 40));
        Bitmap clear = capture(canvas -> {
            canvas.drawColor(Color.RED);
            new GlassRenderer().draw(canvas, panel, 0, 0, 0, 0, backdrop, 100, 80,
                    BASE, 0xFF404040, 55, 70, 1_000, 1f, 0, 0, false);
        }, 100, 80);
        // Passing 0 instead of 60 as the next-to-last argument changes the panel's centre pixel.
        assertNotEquals(clear.getPixel(50, 40), tinted.getPixel(50, 40));

        Bitmap software = Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888);
        // On a software canvas the renderer reports false and leaves the bitmap untouched, fully
        // transparent.
        assertFalse(new GlassRenderer().draw(new Canvas(software), panel, 0, 0, 0, 0, backdrop,
                100, 80, BASE, 0xFF404040, 55, 70, 1_000, 1f, 0, 60, false));
        assertTrue(flat(software, 0, 0, 100, 80));
        assertEquals(0, software.getPixel(50, 40));
    }

    @Test
    public void frostedBandCoversTheComputedHeightOnly() throws Exception {
        FooterFrostedGeometry geometry = FooterFrostedGeometry.create(96, 2, 1, false, 40);
        // The band's computed bottom of 120 is the limit checked by the pixels below.
        assertEquals(120f, geometry.bottom, 0f);
        FooterFrostedRenderer footer = new FooterFrostedRenderer();
        FlowRenderer backdrop = new FlowRenderer();
        Bitmap band = capture(canvas -> {
            canvas.drawColor(Color.RED);
            // footer.draw can throw a checked exception, which a Consumer cannot; wrapping it in
            // AssertionError still fails the test.
            try {
                assertTrue(footer.draw(canvas, geometry, 100, 0, 0, backdrop, 100, 200, BASE,
                        55, 70, 1_000, 2f, 10, 38));
            } catch (Exception error) {
                throw new AssertionError(error);
            }
        }, 100, 200);
        assertNotEquals(Color.RED, band.getPixel(50, 10));
        assertNotEquals(Color.RED, band.getPixel(50, 60));
        // Everything from row 121 down is one color and stays red, so the band draws nothing below
        // its bottom.
        assertTrue(flat(band, 0, 121, 100, 200));
        assertEquals(Color.RED, band.getPixel(50, 150));
    }

    @Test
    public void imeBackingInstallsAndRestoresTheWindowState() {
        Window window = activity.getWindow();
        // A non-default adjust mode is set first so that restore can be shown to bring it back.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        Drawable original = window.getDecorView().getBackground();
        ImeWindowCompat ime = new ImeWindowCompat();
        ime.update(window, true, BASE, 55, 70, BackgroundTheme.CLASSIC);
        assertTrue(ime.isActive());
        assertNotSame(original, window.getDecorView().getBackground());
        // Masking with SOFT_INPUT_MASK_ADJUST compares only the adjust bits and ignores the state
        // bits of softInputMode.
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING,
                window.getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST);
        ime.restore();
        assertFalse(ime.isActive());
        // restore must put back the very Drawable that was there before, not an equal copy.
        assertSame(original, window.getDecorView().getBackground());
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE,
                window.getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST);
    }
}
