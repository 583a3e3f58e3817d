/*
 * The module's start, doing the Xposed framework's part and no more, under Robolectric: reads the
 * module's entry file, creates the module class named there, supplies the remote preferences, calls
 * onPackageReady in the target package with a class loader holding the target stand-in (stubs/),
 * installs the target package with the matched build's version code, creates and resumes the
 * target's MainActivity through the recorded hooks, builds the conversation scaffold through its
 * hook and draws the draw-behind element that the module appended, a few frames apart, into
 * target/module-frame-*.png. Prints the module's log. Run: mvn test -Dtest=ModuleStart
 */
package app.chatgpt.flow;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;
import io.github.libxposed.service.XposedService;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ModuleStart {
    static final String TARGET = "com.openai.chatgpt";
    static final String CHAT_TAG = "ConversationScreenContentScaffold";

    @Test
    public void start() throws Throwable {
        Application app = RuntimeEnvironment.getApplication();
        XposedModule module = load();
        module.attachRemotePreferences(new XposedService(app)::getRemotePreferences);
        install(app, 2630709);
        ready(module, TARGET, ModuleStart.class.getClassLoader());
        resume(module, create(module));
        Function1<Object, Object> block = scaffold(module, CHAT_TAG, 0xFF102030);
        int[] ticks = {0};
        Object node = node(() -> ticks[0]++);
        for (int frame = 1; frame <= 3; frame++) {
            frames(500);
            String file = "target/module-frame-" + frame + ".png";
            try (FileOutputStream out = new FileOutputStream(file)) {
                draw(block, node, 540, 1200).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("frame " + frame + ": " + file + ", redraws asked so far " + ticks[0]);
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (!item.tag.equals("ChatGPTFlow")) continue;
            String[] lines = item.msg.split("\n", 3);
            System.out.println(lines.length > 1 ? lines[0] + ": " + lines[1] : lines[0]);
        }
    }

    /** Creates the module class that the entry file names, as the framework does. */
    static XposedModule load() throws Exception {
        try (BufferedReader entry = new BufferedReader(new InputStreamReader(
                ModuleStart.class.getResourceAsStream("/META-INF/xposed/java_init.list"),
                StandardCharsets.UTF_8))) {
            return (XposedModule) Class.forName(entry.readLine().trim())
                    .getConstructor().newInstance();
        }
    }

    static void install(Application app, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = TARGET;
        info.versionCode = versionCode;
        info.setLongVersionCode(versionCode);
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** The target's class loader here is the one that holds the stand-in in stubs/. */
    static void ready(XposedModule module, String packageName, ClassLoader loader) {
        module.onPackageReady(new XposedModuleInterface.PackageReadyParam() {
            @Override public String getPackageName() {
                return packageName;
            }

            @Override public ClassLoader getClassLoader() {
                return loader;
            }
        });
    }

    static Activity create(XposedModule module) throws Throwable {
        Activity activity = Robolectric.buildActivity(
                Class.forName(TARGET + ".MainActivity").asSubclass(Activity.class)).get();
        module.call(hooked(module, activity.getClass(), "onCreate"), activity, (Bundle) null);
        return activity;
    }

    static void resume(XposedModule module, Activity activity) throws Throwable {
        module.call(hooked(module, Activity.class, "onResume"), activity);
        frames(0);
    }

    static void pause(XposedModule module, Activity activity) throws Throwable {
        module.call(hooked(module, Activity.class, "onPause"), activity);
        frames(0);
    }

    /**
     * Builds a scaffold through the recorded hook (tagged when tag is not null) and gives back the
     * draw block of the draw-behind element the module appended, or null when none was.
     */
    @SuppressWarnings("unchecked")
    static Function1<Object, Object> scaffold(XposedModule module, String tag, int background)
            throws Throwable {
        Class<?> modifier = Class.forName("g5i0");
        Object chain = modifier.getMethod("of", Object.class).invoke(null, tag == null ? "" :
                Class.forName("io.sentry.compose.SentryModifier$SentryTagModifierNodeElement")
                        .getConstructor(String.class).newInstance(tag));
        Object composer = Class.forName("a1q").getConstructor(Class.forName("x3t0"))
                .newInstance(Class.forName("x3t0").getConstructor(int.class).newInstance(background));
        Object built = module.call(hooked(module, Class.forName("isv0"), "a"), null, chain, null,
                null, null, null, (long) background << 32, 0L, null, null, null, composer, 0, 0);
        List<Object> elements = new ArrayList<>();
        modifier.getMethod("a", Object.class, Function2.class).invoke(built, null,
                (Function2<Object, Object, Object>) (initial, element) -> elements.add(element));
        for (Object element : elements) {
            if (element.getClass().getName().equals("o500")) {
                return (Function1<Object, Object>) element.getClass().getField("block").get(element);
            }
        }
        return null;
    }

    /** A draw node of the target whose redraw requests run invalidated. */
    static Object node(Runnable invalidated) throws Exception {
        Object node = Class.forName("f5i0").getConstructor().newInstance();
        node.getClass().getField("invalidated").set(node, invalidated);
        return node;
    }

    /** Runs the draw block on a bitmap of width by height, as the target draws the node. */
    static Bitmap draw(Function1<Object, Object> block, Object node, int width, int height)
            throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Object params = Class.forName("yjf").getConstructor(Canvas.class, float.class, float.class)
                .newInstance(new Canvas(bitmap), (float) width, (float) height);
        Object scope = Class.forName("akf").getConstructor(params.getClass()).newInstance(params);
        block.invoke(Class.forName("pib0").getConstructor(scope.getClass(), node.getClass())
                .newInstance(scope, node));
        return bitmap;
    }

    static void frames(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static Method hooked(XposedModule module, Class<?> owner, String name) {
        for (Method method : module.hookedMethods()) {
            if (method.getDeclaringClass() == owner && method.getName().equals(name)) return method;
        }
        throw new AssertionError("No hook on " + owner.getName() + "." + name);
    }
}
