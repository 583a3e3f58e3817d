/*
 * Replaces the solid background of one Compose conversation scaffold in the target app with an
 * animated draw-behind callback, and keeps that animation, the optional glass hooks and an IME
 * backing window in step with the activity lifecycle and user settings. onPackageReady resolves
 * every reflective handle through ComposeSymbols once, then hooks the scaffold builder, two IME
 * scrim functions and the Activity lifecycle methods. When the scaffold hook matches,
 * adaptScaffold gives each scaffold state a DrawCallback whose proxy draws through FlowRenderer
 * and records the draw node in nodes. The tick runnable, posted on the main-looper handler,
 * invalidates those nodes every frame while renderSession is resumed and the installed build
 * matches the symbol mapping. Settings come from remote preferences or a content provider and
 * replace the volatile settings field as a whole.
 */
package app.chatgpt.flow;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Extends the libxposed module base class, which supplies hook(), deoptimize(), log() and
 * getRemotePreferences() used throughout.
 */
public final class FlowModule extends XposedModule {
    private static final String TAG = "ChatGPTFlow";
    private static final String CHAT_TAG = "ConversationScreenContentScaffold";

    /**
     * Makes onPackageReady install its hooks at most once; compareAndSet does the check and the
     * set as one atomic step.
     */
    private final AtomicBoolean installed = new AtomicBoolean();
    /**
     * Keys logOnce by message text, so repeated failures with the same message are logged one time
     * only.
     */
    private final Set<String> errorsLogged = Collections.synchronizedSet(new HashSet<>());
    /**
     * Ticks, settings refreshes, recovery redraws and IME updates are all posted here, so they run
     * on the main looper.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds weak references to draw nodes seen by DrawCallback; redraw prunes collected or
     * detached ones, and schedule stops ticking when the list is empty and no glass surface is
     * active.
     */
    private final List<Node> nodes = new ArrayList<>();
    private final RenderSession renderSession = new RenderSession();

    /**
     * These handles are filled in by onPackageReady and stay null until it succeeds; nothing uses
     * them before the scaffold hook is installed.
     */
    private ComposeSymbols symbols;
    private Class<?> function1;
    private Method fold;
    private Method invalidate;
    private Method themeColors;
    private Object foldCallback;
    private Object unit;
    private Field paramsCanvas;
    private Field paramsSize;
    private Field drawParams;
    private Field themeGroup;
    private Field themeBackground;
    private Field nodeOwner;
    private Field nodeAttached;
    private Field scopeDraw;
    private Field scopeNode;
    private DrawBehindAdapter drawBehind;
    private GlassHooks glass;
    /**
     * One timestamp shared by every callback within a frame, so all nodes animate in step; tick
     * and onResume advance it.
     */
    private long animationTime = SystemClock.uptimeMillis();
    /**
     * True while a tick is pending, so schedule never stacks two postDelayed ticks; tick and
     * pauseRendering clear it.
     */
    private boolean scheduled;
    /**
     * Starts true and is set by onResume from comparing the installed versionCode with
     * symbols.build.
     */
    private boolean versionOk = true;
    /**
     * Replaced as a whole object by the listener, the content observer and onResume, so readers
     * always see one consistent settings set.
     */
    private volatile AppearanceSettings settings = AppearanceSettings.DEFAULTS;
    private SharedPreferences remoteSettings;
    /**
     * When true, onResume skips its initial provider read, so decoded remote preferences take
     * precedence.
     */
    private boolean hasRemoteSettings;
    private boolean observerRegistered;
    private boolean lifecycleRegistered;
    private final SharedPreferences.OnSharedPreferenceChangeListener remoteListener =
            (preferences, key) -> {
                // A null key (the preferences were cleared) or a change to config_v1 triggers a
                // re-read; the work is posted so refreshSettings runs on the main looper.
                if (key == null || AppearanceSettings.REMOTE_KEY.equals(key)) {
                    handler.post(() -> {
                        if (readRemoteSettings()) refreshSettings();
                    });
                }
            };
    /**
     * Last base colour any DrawCallback drew with; the IME window is painted with it.
     */
    private int latestChatBase = -14606047;
    private final ImeWindowCompat imeWindow = new ImeWindowCompat();
    private ViewTreeObserver.OnGlobalLayoutListener imeListener;
    /**
     * Weak references keep the module from holding a destroyed activity or its decor view alive.
     */
    private WeakReference<View> observedDecor = new WeakReference<>(null);
    private WeakReference<Activity> activity = new WeakReference<>(null);
    private boolean imeVisible;
    /**
     * Coalesces requestImeUpdate calls into a single posted update.
     */
    private boolean imeUpdateScheduled;

    /**
     * Per-class caches for the reflective scans in DrawCallback and hasChatTag.
     */
    private final Map<Class<?>, Field> canvasFields = new HashMap<>();
    private final Map<Class<?>, Field> tagFields = new HashMap<>();
    /**
     * Keyed weakly by scaffold state, so each state reuses one proxy across recompositions and its
     * entry disappears once the state is collected.
     */
    private final Map<Object, DrawCallback> callbacks = new WeakHashMap<>();

    /**
     * One per scaffold state: wraps a Function1 proxy handed to drawBehind, its own renderer, and
     * the two colours that adaptScaffold rewrites on every scaffold call.
     */
    private final class DrawCallback {
        final Object proxy;
        final FlowRenderer renderer = new FlowRenderer();
        int background = -14606047;
        int base = -14606047;

        DrawCallback(ClassLoader loader) {
            // The proxy is invoked with the draw scope; it walks from scope to draw params to a
            // holder object, and from there to the platform Canvas and the packed size.
            proxy = Proxy.newProxyInstance(loader, new Class<?>[]{function1}, (p, method, args) -> {
                // Object methods go to objectMethod, so equality and hashing use proxy identity
                // and never reach the drawing code.
                if (method.getDeclaringClass() == Object.class) return objectMethod(p, method, args);
                try {
                    Object drawScope = args[0];
                    Object params = drawParams.get(scopeDraw.get(drawScope));
                    Object nativeHolder = paramsCanvas.get(params);
                    // The first field of the holder class whose type is a Canvas is taken and
                    // cached per class; without one, the exception below reaches logOnce and the
                    // frame is skipped.
                    Field field = canvasFields.get(nativeHolder.getClass());
                    if (field == null) {
                        for (Field f : nativeHolder.getClass().getDeclaredFields())
                            if (Canvas.class.isAssignableFrom(f.getType())) {
                                f.setAccessible(true);
                                field = f;
                                break;
                            }
                        if (field == null) throw new IllegalStateException("Missing native canvas");
                        canvasFields.put(nativeHolder.getClass(), field);
                    }
                    Canvas canvas = (Canvas) field.get(nativeHolder);
                    // The upper 32 bits hold the float bits of the width and the lower 32 those of
                    // the height: 0x4487000045160000 gives w = 1080f and h = 2400f.
                    long packed = paramsSize.getLong(params);
                    float w = Float.intBitsToFloat((int) (packed >>> 32));
                    float h = Float.intBitsToFloat((int) packed);
                    // Read once so the renderer and the glass backdrop use the same time for this
                    // frame.
                    long time = animationTime;
                    renderer.setTheme(backgroundTheme());
                    // The renderer is still called when the module is disabled or the build
                    // mismatches; it just receives false as its enable flag.
                    renderer.drawAt(canvas, w, h, base, background,
                            settings.enabled && versionOk, glassSpeed(), glassStrength(), time);
                    latestChatBase = base;
                    // Registers this draw node and schedules ticks, which is what keeps the
                    // animation running after the first draw.
                    trackNode(scopeNode.get(drawScope));
                    if (glass != null) {
                        glass.backdrop(renderer, w, h, base, scopeNode.get(drawScope), time);
                    }
                    // If the keyboard is showing but the IME window is not yet active, ask for an
                    // update so it can take over.
                    if (settings.imeCompat && imeVisible && !imeWindow.isActive()) requestImeUpdate();
                } catch (Throwable t) {
                    logOnce("Cannot draw conversation flow", t);
                }
                // Returns the value read into unit during setup, used as the lambda's result.
                return unit;
            });
        }
    }

    /**
     * Weak reference to a draw node plus the last time it was seen drawing or the activity
     * resumed.
     */
    private static final class Node {
        final WeakReference<Object> ref;
        long drawn;

        Node(Object value, long time) {
            ref = new WeakReference<>(value);
            drawn = time;
        }
    }

    /**
     * Clears scheduled first so the closing schedule() call can post again; returning early when
     * paused or mismatched ends the tick loop.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            scheduled = false;
            if (!renderSession.isResumed() || !versionOk) return;
            animationTime = SystemClock.uptimeMillis();
            redraw();
            if (glass != null && glassFrameActive()) glass.frame(animationTime);
            // While the IME window is active it is redrawn each tick; once compat turns inactive,
            // an update is requested instead, which passes false to imeWindow.update.
            if (imeWindow.isActive()) {
                if (imeCompatActive()) imeWindow.redraw(latestChatBase, glassSpeed(),
                        glassStrength(), backgroundTheme());
                else requestImeUpdate();
            }
            schedule();
        }
    };

    @Override
    public void onPackageReady(XposedModuleInterface.PackageReadyParam param) {
        // Runs only in the target package, and only once per process because of installed.
        if (!"com.openai.chatgpt".equals(param.getPackageName())) return;
        if (!installed.compareAndSet(false, true)) return;
        // Remote settings are connected before the hooks, so the first draw already sees them when
        // available.
        connectRemoteSettings();

        try {
            ClassLoader loader = param.getClassLoader();
            // Every later lookup goes through this mapping; a missing symbol throws to the outer
            // catch, which logs once and installs nothing further.
            symbols = ComposeSymbols.select(loader);
            Class<?> modifierClass = symbols.type("g5i0");
            function1 = symbols.type("kotlin.jvm.functions.Function1");
            Class<?> function2 = symbols.type("kotlin.jvm.functions.Function2");
            unit = symbols.type("k771").getField("a").get(null);
            drawBehind = DrawBehindAdapter.resolve(symbols, modifierClass, function1);
            // adaptScaffold invokes fold with false as the start value and foldCallback to test
            // whether the modifier chain carries the chat tag.
            fold = modifierClass.getMethod("a", Object.class, function2); fold.setAccessible(true);
            invalidate = symbols.method("bl7", "F", symbols.type("b600"));
            invalidate.setAccessible(true);
            scopeDraw = symbols.field("pib0", "a");
            scopeNode = symbols.field("pib0", "b");
            drawParams = symbols.field("akf", "a");
            paramsCanvas = symbols.field("yjf", "c");
            paramsSize = symbols.field("yjf", "d");
            nodeOwner = symbols.field("f5i0", "a");
            nodeAttached = symbols.field("f5i0", "n");
            themeColors = symbols.method("x3t0", "c", symbols.type("a1q"));
            themeColors.setAccessible(true);
            Class<?> themeGroupClass = themeColors.getReturnType();
            themeGroup = accessible(themeGroupClass, "c");
            themeBackground = accessible(themeGroup.getType(), "g");

            // Function2 proxy that returns true when its first argument is already TRUE or its
            // second carries the chat tag.
            foldCallback = Proxy.newProxyInstance(loader, new Class<?>[]{function2}, (p, method, args) -> {
                if (method.getDeclaringClass() == Object.class) return objectMethod(p, method, args);
                return Boolean.TRUE.equals(args[0]) || hasChatTag(args[1]);
            });

            String scaffoldMethodName = symbols.methodName("isv0", "a");
            Method buildScaffold = null;
            // Takes a declared method with the mapped name, 13 parameters, modifierClass first and
            // long sixth; adaptScaffold reads arguments 0, 5, 10, 11 and 12 by that shape.
            for (Method candidate : symbols.methodOwner("isv0", "a").getDeclaredMethods()) {
                Class<?>[] candidateParams = candidate.getParameterTypes();
                if (!candidate.getName().equals(scaffoldMethodName) || candidateParams.length != 13
                        || candidateParams[0] != modifierClass || candidateParams[5] != long.class) continue;
                buildScaffold = candidate;
            }
            if (buildScaffold == null) throw new NoSuchMethodException("Conversation scaffold");
            buildScaffold.setAccessible(true);
            // If adaptScaffold throws or returns null, the call proceeds with its original
            // arguments, so the host scaffold still builds.
            hook(buildScaffold).intercept(chain -> {
                Object[] adapted;
                try { adapted = adaptScaffold(chain); } catch (Throwable t) {
                    logOnce("Cannot attach conversation background", t);
                    adapted = null;
                }
                return adapted == null ? chain.proceed() : chain.proceed(adapted);
            });
            // Deoptimizes every overload with the mapped name, so calls made from these methods
            // are not inlined past the installed hooks.
            String trackerName = symbols.methodName("mut", "f");
            for (Method tracker : symbols.methodOwner("mut", "f").getDeclaredMethods())
                if (tracker.getName().equals(trackerName)) deoptimize(tracker);
            installImeScrimHooks(modifierClass);
            // Glass support is optional; on failure glass stays null, and every use below checks
            // for null.
            try { glass = new GlassHooks(this, loader, symbols); }
            catch (Throwable t) { logOnce("Glass adapter unavailable", t); }

            // Runs the original first, then starts rendering for the target package's MainActivity
            // only.
            hook(Activity.class.getDeclaredMethod("onResume")).intercept(chain -> {
                Object result = chain.proceed();
                if (isMainActivity(chain.getThisObject())) onResume((Activity) chain.getThisObject());
                return result;
            });
            // Pauses only when the pausing instance is the tracked activity, so another
            // MainActivity instance pausing does not stop the current one.
            hook(Activity.class.getDeclaredMethod("onPause")).intercept(chain -> {
                if (isMainActivity(chain.getThisObject())
                        && chain.getThisObject() == activity.get()) pauseRendering();
                return chain.proceed();
            });
            hook(Activity.class.getDeclaredMethod("onDestroy")).intercept(chain -> {
                if (isMainActivity(chain.getThisObject()))
                    destroyRendering((Activity) chain.getThisObject());
                return chain.proceed();
            });
            installLifecycleRecovery(loader);
            log(Log.INFO, TAG, "ChatGPT Flow " + BuildInfo.VERSION
                    + " initialized for ChatGPT build " + symbols.build
                    + " (API 102).");
        } catch (Throwable t) {
            log(Log.ERROR, TAG, "Unsupported ChatGPT build or missing Compose adapter", t);
        }
    }

    /**
     * Hooks MainActivity.onCreate to register application lifecycle callbacks, and the nearest
     * declaration of onWindowFocusChanged to schedule recovery redraws on focus gain; failures are
     * logged once.
     */
    private void installLifecycleRecovery(ClassLoader loader) {
        try {
            Class<?> mainClass = Class.forName("com.openai.chatgpt.MainActivity", false, loader);
            Method create = mainClass.getDeclaredMethod("onCreate", Bundle.class);
            create.setAccessible(true);
            hook(create).intercept(chain -> {
                Object result = chain.proceed();
                registerLifecycle((Activity) chain.getThisObject());
                return result;
            });

            // Walk up the hierarchy to the nearest declaration of onWindowFocusChanged.
            Method focusChanged = null;
            // Climbs superclasses until one declares the method; if none does, the loop ends with
            // null and no focus hook is installed.
            while (mainClass != null && focusChanged == null) {
                try {
                    focusChanged = mainClass.getDeclaredMethod("onWindowFocusChanged", boolean.class);
                } catch (NoSuchMethodException e) {
                    mainClass = mainClass.getSuperclass();
                }
            }
            if (focusChanged != null) {
                focusChanged.setAccessible(true);
                hook(focusChanged).intercept(chain -> {
                    Object result = chain.proceed();
                    // Argument 0 is hasFocus; recovery runs only when focus is gained while the
                    // session is resumed.
                    if (isMainActivity(chain.getThisObject()) && Boolean.TRUE.equals(chain.getArg(0))
                            && renderSession.isResumed()) {
                        recoverForeground(true);
                    }
                    return result;
                });
            }
        } catch (Throwable t) {
            logOnce("Cannot install foreground recovery", t);
        }
    }

    /**
     * Registers one set of callbacks per process; they mirror the Activity hooks so resume, pause
     * and destroy also reach the module through the application.
     */
    private void registerLifecycle(Activity mainActivity) {
        if (lifecycleRegistered) return;
        mainActivity.getApplication().registerActivityLifecycleCallbacks(
                new Application.ActivityLifecycleCallbacks() {
                    @Override public void onActivityCreated(Activity activity, Bundle state) {}
                    @Override public void onActivityStarted(Activity activity) {}
                    @Override public void onActivityResumed(Activity activity) {
                        if (isMainActivity(activity)) onResume(activity);
                    }
                    @Override public void onActivityPaused(Activity activity) {
                        if (isMainActivity(activity) && FlowModule.this.activity.get() == activity)
                            pauseRendering();
                    }
                    @Override public void onActivityStopped(Activity activity) {}
                    @Override public void onActivitySaveInstanceState(Activity activity,
                                                                      Bundle outState) {}
                    @Override public void onActivityDestroyed(Activity activity) {
                        if (isMainActivity(activity)) destroyRendering(activity);
                    }
                });
        lifecycleRegistered = true;
    }

    /**
     * Removing the pending tick together with clearing scheduled lets the next schedule post a
     * fresh tick; the IME window is restored to the app's own state.
     */
    private void pauseRendering() {
        renderSession.pause();
        scheduled = false;
        handler.removeCallbacks(tick);
        imeWindow.restore();
    }

    /**
     * Ignores a destroyed MainActivity that is not the tracked one, such as an old instance
     * finishing after a new one resumed.
     */
    private void destroyRendering(Activity finishing) {
        if (activity.get() != finishing) return;
        pauseRendering();
        detachImeObserver();
        nodes.clear();
        activity.clear();
        renderSession.destroy();
        if (glass != null) glass.destroyed();
    }

    /** Schedules a few delayed redraws of the current session after returning to the foreground. */
    private void recoverForeground(boolean resetGlass) {
        // Each callback runs only while renderSession.current accepts the token issued by
        // newRefresh here, and each also reschedules ticks.
        if (!renderSession.isResumed()) return;
        if (glass != null && resetGlass) glass.foreground();
        long refresh = renderSession.newRefresh();
        // Redraws are spread over 0, 40, 140 and 350 ms after the call.
        for (int delay : new int[]{0, 40, 140, 350})
            handler.postDelayed(() -> {
                if (!renderSession.current(refresh)) return;
                Activity activity = this.activity.get();
                if (activity == null) return;
                redraw();
                if (glass != null) glass.changed();
                activity.getWindow().getDecorView().invalidate();
                requestImeUpdate();
                schedule();
            }, delay);
    }

    /**
     * Hooks two scrim functions whose parameter shape depends on usesSharedGradient; any failure
     * is logged once and the rest of the module keeps working.
     */
    private void installImeScrimHooks(Class<?> modifierClass) {
        try {
            Class<?> composer = symbols.type("a1q");
            boolean sharedGradient = symbols.usesSharedGradient();
            Method overlayScrim = sharedGradient
                    ? symbols.method("qod1", "f", float.class, int.class, composer, modifierClass)
                    : symbols.method("qod1", "f", modifierClass, float.class, composer, int.class, int.class);
            overlayScrim.setAccessible(true);
            hook(overlayScrim).intercept(chain -> {
                // With IME compat inactive the original arguments pass through unchanged.
                if (!imeCompatActive()) return chain.proceed();
                Object[] args = chain.getArgs().toArray();
                if (sharedGradient) {
                    // The float argument becomes 0 and flag bits are rewritten; for example an int
                    // of 0xF becomes 0x5, since ~0xe clears bits 1 to 3 and bit 2 is then set.
                    args[0] = 0f;
                    args[1] = ((Integer) args[1] & ~0xe) | 4;
                } else {
                    args[1] = 0f;
                    // Bits 4 to 6 are cleared and bit 5 set: 0x75 becomes 0x25; the next line
                    // clears bit 1 of the following int.
                    args[3] = ((Integer) args[3] & ~0x70) | 0x20;
                    args[4] = (Integer) args[4] & ~2;
                }
                return chain.proceed(args);
            });

            Class<?> function = symbols.type("kotlin.jvm.functions.Function0");
            Class<?> peek = symbols.type("xwa");
            Method peekScrim = sharedGradient
                    ? peek.getDeclaredMethod("i", long.class, boolean.class, boolean.class,
                    function, modifierClass, composer, int.class)
                    : peek.getDeclaredMethod("i", int.class, long.class, composer,
                    function, boolean.class, boolean.class);
            peekScrim.setAccessible(true);
            hook(peekScrim).intercept(chain -> {
                if (!imeCompatActive()) return chain.proceed();
                Object[] args = chain.getArgs().toArray();
                // Zeroes the long argument; flagsIndex holds the index of the int flags argument, 6
                // in one shape and 0 in the other.
                args[sharedGradient ? 0 : 1] = 0L;
                int flagsIndex = sharedGradient ? 6 : 0;
                args[flagsIndex] = ((Integer) args[flagsIndex] & ~0xe) | 4;
                return chain.proceed(args);
            });

            // Deoptimizes callers of the scrim functions so their calls reach the hooks above.
            String trackerName = symbols.methodName("qod1", "d");
            for (Method tracker : symbols.methodOwner("qod1", "d").getDeclaredMethods())
                if (tracker.getName().equals(trackerName)) deoptimize(tracker);
            for (Method tracker : peek.getDeclaredMethods())
                if (tracker.getName().equals("h")) deoptimize(tracker);
            // In the usesSharedGradient shape, invoke methods of extra types are deoptimized too,
            // with one more type for build 2631421.
            if (sharedGradient) {
                for (String typeName : symbols.build == ComposeSymbols.BUILD_WITH_SHARED_GRADIENT
                        ? new String[]{"ewj0", "tu6", "p4b"}
                        : new String[]{"ewj0", "p4b"})
                    for (Method invoke : symbols.type(typeName).getDeclaredMethods())
                        if (invoke.getName().equals("invoke")) deoptimize(invoke);
            }
            log(Log.INFO, TAG, "Optional IME OverlayScrim and PeekHeightScrim hooks installed.");
        } catch (Throwable t) {
            logOnce("Optional IME scrim adapter unavailable", t);
        }
    }

    /**
     * True when any live tracked node's owner reports its attached flag; a reflective failure is
     * logged once and counts as false.
     */
    private boolean chatAttached() {
        try {
            for (Node node : nodes) {
                Object instance = node.ref.get();
                if (instance != null && nodeAttached.getBoolean(nodeOwner.get(instance)))
                    return true;
            }
        } catch (Throwable t) { logOnce("Cannot inspect chat draw node", t); }
        return false;
    }

    /**
     * Every condition must hold, including window focus and either an attached chat node or a
     * glass home surface.
     */
    private boolean imeCompatActive() {
        Activity current = activity.get();
        return settings.imeCompat && settings.enabled && versionOk
                && renderSession.isResumed() && imeVisible && current != null
                && current.hasWindowFocus()
                && (chatAttached()
                || (glass != null && glass.hasHomeSurface()));
    }

    /**
     * Installs one global layout listener per decor view, detaching the old one first when the
     * decor changes.
     */
    private void observeIme(Activity current) {
        View decor = current.getWindow().getDecorView();
        if (observedDecor.get() != decor) {
            detachImeObserver();
            observedDecor = new WeakReference<>(decor);
            imeListener = () -> {
                View observed = observedDecor.get();
                if (observed == null) return;
                boolean visible = ImeWindowCompat.isImeVisible(observed);
                // Redraws only when visibility flips, but requests an IME update on every layout
                // pass; those requests are coalesced.
                if (imeVisible != visible) {
                    imeVisible = visible;
                    redraw();
                }
                requestImeUpdate();
            };
            decor.getViewTreeObserver().addOnGlobalLayoutListener(imeListener);
        }
        // Set right away because the listener fires only on the next layout.
        imeVisible = ImeWindowCompat.isImeVisible(decor);
        requestImeUpdate();
    }

    private void detachImeObserver() {
        View decor = observedDecor.get();
        // Checking isAlive avoids the IllegalStateException ViewTreeObserver throws when used
        // after it dies.
        if (decor != null && imeListener != null && decor.getViewTreeObserver().isAlive())
            decor.getViewTreeObserver().removeOnGlobalLayoutListener(imeListener);
        observedDecor.clear();
        imeListener = null;
        imeWindow.restore();
    }

    /**
     * The flag is cleared at the start of the posted task, so a request made during an update
     * schedules another.
     */
    private void requestImeUpdate() {
        if (imeUpdateScheduled) return;
        imeUpdateScheduled = true;
        handler.post(() -> {
            imeUpdateScheduled = false;
            try {
                Activity current = activity.get();
                // Passes a null window once the activity is gone; the active state is computed
                // when the task runs, not when it was requested.
                imeWindow.update(current == null ? null : current.getWindow(), imeCompatActive(),
                        latestChatBase, glassSpeed(), glassStrength(), backgroundTheme());
            } catch (Throwable t) { logOnce("Cannot extend IME backing background", t); }
        });
    }

    /**
     * Returns rewritten arguments for the scaffold call, or null to leave the call unchanged.
     */
    private Object[] adaptScaffold(XposedInterface.Chain chain) throws Throwable {
        if (!versionOk || !Boolean.TRUE.equals(fold.invoke(chain.getArg(0), false, foldCallback))) return null;
        int defaults = (int) chain.getArg(12);
        long background = (long) chain.getArg(5);
        // Skips when bit 5 of argument 12 is set or the low six bits of the background long are
        // non-zero.
        if ((defaults & 32) != 0 || (background & 0x3fL) != 0) return null;

        // Replace the scaffold's solid background with the animated draw-behind callback.
        Object state = chain.getArg(0);
        DrawCallback callback = callbacks.get(state);
        if (callback == null) {
            callback = new DrawCallback(state.getClass().getClassLoader());
            callbacks.put(state, callback);
        }
        // The upper 32 bits become the background int: 0xFF10203000000000L gives 0xFF102030, whose
        // top byte is 0xff, so base takes the same value.
        callback.background = (int) (background >>> 32);
        if (callback.background >>> 24 == 0xff) callback.base = callback.background;
        else {
            // Otherwise base comes from the theme colours for argument 10, extracted as the upper
            // 32 bits of the theme background long.
            Object theme = themeColors.invoke(null, chain.getArg(10));
            callback.base = (int) (themeBackground.getLong(themeGroup.get(theme)) >>> 32);
        }
        Object[] args = chain.getArgs().toArray();
        // The state gains the draw-behind proxy and the background long becomes 0; argument 11 has
        // bits 16 and 17 cleared and bit 17 set (0x30005 becomes 0x20005), and argument 12 has bit
        // 5 cleared.
        args[0] = appendDrawBehind(state, callback.proxy);
        args[5] = 0L;
        args[11] = ((Integer) args[11] & ~0x30000) | 0x20000;
        args[12] = defaults & ~32;
        return args;
    }

    private static Field accessible(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name); field.setAccessible(true); return field;
    }

    /**
     * Exact class-name match, so a subclass of MainActivity does not count.
     */
    private static boolean isMainActivity(Object target) {
        return target != null && target.getClass().getName().equals("com.openai.chatgpt.MainActivity");
    }

    /**
     * Only Sentry tag modifier elements can match; the first non-static String field is taken as
     * the tag and cached per class, while a class without one is rescanned on every call.
     */
    private boolean hasChatTag(Object element) throws Exception {
        if (!element.getClass().getName().equals("io.sentry.compose.SentryModifier$SentryTagModifierNodeElement"))
            return false;
        Field field = tagFields.get(element.getClass());
        if (field == null) {
            for (Field item : element.getClass().getDeclaredFields())
                if (item.getType() == String.class && !Modifier.isStatic(item.getModifiers())) {
                    item.setAccessible(true); field = item; break;
                }
            if (field == null) return false;
            tagFields.put(element.getClass(), field);
        }
        return CHAT_TAG.equals(field.get(element));
    }

    /**
     * equals compares identity, hashCode uses the identity hash, and toString or any other Object
     * method gets a fixed string.
     */
    private static Object objectMethod(Object proxy, Method method, Object[] args) {
        return method.getName().equals("equals") ? proxy == args[0]
                : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : "ChatGPTFlowCallback";
    }

    /**
     * Matches by identity with a linear scan, refreshing the time of a known node or appending a
     * new one, then asks schedule to keep ticks going.
     */
    private void trackNode(Object node) {
        if (node == null) return;
        long time = SystemClock.uptimeMillis();
        boolean found = false;
        for (Node item : nodes) if (item.ref.get() == node) { item.drawn = time; found = true; break; }
        if (!found) nodes.add(new Node(node, time));
        schedule();
    }

    /**
     * Posts at most one tick, only when resumed, enabled, strength positive, version matched, and
     * there are nodes or active glass surfaces; the delay comes from the theme's frame delay.
     */
    private void schedule() {
        if (!renderSession.isResumed() || !settings.enabled || glassStrength() <= 0 || !versionOk || scheduled
                || (nodes.isEmpty() && (!glassFrameActive() || glass == null
                || !glass.hasActiveSurfaces()))) return;
        scheduled = true;
        handler.postDelayed(tick, backgroundTheme().frameDelayMillis());
    }

    /**
     * Drops nodes that were collected or are no longer attached, and also any node whose
     * invalidation throws.
     */
    private void redraw() {
        for (Iterator<Node> iterator = nodes.iterator(); iterator.hasNext();) {
            Object node = iterator.next().ref.get();
            if (node == null || !glassNodeAttached(node)) { iterator.remove(); continue; }
            try { invalidate.invoke(null, node); } catch (Throwable t) { iterator.remove(); logOnce("Cannot invalidate flow node", t); }
        }
    }

    /**
     * Records the activity and resumes the session before the version check, so recovery, redraw
     * and schedule below see the current state.
     */
    private void onResume(Activity current) {
        activity = new WeakReference<>(current);
        renderSession.resume(current);
        animationTime = SystemClock.uptimeMillis();
        try {
            int code = current.getPackageManager()
                    .getPackageInfo("com.openai.chatgpt", 0).versionCode;
            // Any mismatch between versionCode and the mapping disables drawing, ticks and IME
            // compat.
            versionOk = code == symbols.build;
            if (!versionOk) log(Log.WARN, TAG, "ChatGPT build " + code
                    + " does not match Compose mapping " + symbols.build);
            // The observer is registered once, on the application context, so it outlives this
            // activity.
            Context safeContext = current.getApplicationContext();
            if (!observerRegistered) {
                safeContext.getContentResolver().registerContentObserver(
                        SettingsProvider.URI, false, new ContentObserver(handler) {
                            @Override public void onChange(boolean selfChange) {
                                if (readProviderSettings(safeContext)) refreshSettings();
                            }
                        });
                observerRegistered = true;
            }
            if (!hasRemoteSettings) readProviderSettings(safeContext);
        } catch (Throwable t) { logOnce("Using default visual preferences", t); }
        long now = SystemClock.uptimeMillis();
        for (Node node : nodes) node.drawn = now;
        observeIme(current);
        recoverForeground(true);
        redraw();
        schedule();
    }

    /**
     * On failure remoteSettings stays null and hasRemoteSettings false, so onResume falls back to
     * the provider.
     */
    private void connectRemoteSettings() {
        try {
            remoteSettings = getRemotePreferences(SettingsProvider.PREFS);
            remoteSettings.registerOnSharedPreferenceChangeListener(remoteListener);
            readRemoteSettings();
        } catch (RuntimeException ignored) {
            // Settings are then read from the settings provider on resume.
        }
    }

    /**
     * A missing, non-string or undecodable value returns false and sets hasRemoteSettings false,
     * leaving the current settings in place.
     */
    private boolean readRemoteSettings() {
        Object value = remoteSettings.getAll().get(AppearanceSettings.REMOTE_KEY);
        AppearanceSettings parsed = value instanceof String
                ? AppearanceSettings.decode((String) value, Build.VERSION.SDK_INT) : null;
        hasRemoteSettings = parsed != null;
        if (!hasRemoteSettings) return false;
        settings = parsed;
        return true;
    }

    private boolean readProviderSettings(Context safeContext) {
        // try-with-resources closes the cursor and also accepts a null cursor.
        try (Cursor cursor = safeContext.getContentResolver()
                .query(SettingsProvider.URI, null, null, null, null)) {
            // An empty or null cursor returns false and keeps the current settings.
            if (cursor == null || !cursor.moveToFirst()) return false;
            settings = AppearanceSettings.fromColumns(column -> {
                int index = cursor.getColumnIndex(column);
                // A missing or null column is passed to fromColumns as Integer.MIN_VALUE.
                return index < 0 || cursor.isNull(index) ? Integer.MIN_VALUE : cursor.getInt(index);
            }, Build.VERSION.SDK_INT);
            return true;
        } catch (RuntimeException t) {
            logOnce("Settings provider unavailable", t);
            return false;
        }
    }

    /**
     * Applies new settings immediately only while resumed; a paused session picks them up on its
     * next resume.
     */
    private void refreshSettings() {
        if (!renderSession.isResumed()) return;
        redraw();
        schedule();
        requestImeUpdate();
        if (glass != null) glass.changed();
    }

    private void logOnce(String message, Throwable throwable) {
        if (errorsLogged.add(message)) log(Log.ERROR, TAG, message, throwable);
    }

    // Accessors used by GlassHooks.
    void glassHook(Method method, XposedInterface.Hooker hooker) {
        hook(method).intercept(hooker);
    }

    Object appendDrawBehind(Object state, Object callback) throws ReflectiveOperationException {
        return drawBehind.append(state, callback);
    }

    void glassDeopt(Method method) { deoptimize(method); }

    void glassError(String message, Throwable throwable) { logOnce(message, throwable); }

    /**
     * Each visuals check asks renderSession whether the global switch, the specific flag and the
     * version match all allow drawing.
     */
    boolean glassConfigured() {
        return renderSession.visualsAllowed(
                settings.enabled, settings.glassEnabled, versionOk);
    }

    boolean footerFrostedConfigured() {
        return renderSession.visualsAllowed(
                settings.enabled, settings.footerFrosted, versionOk);
    }

    boolean glassFrameActive() {
        return glassConfigured() || footerFrostedConfigured();
    }

    /**
     * Same check with the specific flag forced to true.
     */
    boolean glassCollecting() { return renderSession.visualsAllowed(settings.enabled, true, versionOk); }

    boolean glassBottomScrimActive() { return glassCollecting() && chatAttached(); }

    boolean glassSceneActive() {
        Activity current = activity.get();
        return glassConfigured() && current != null && chatAttached();
    }

    /**
     * Reflective failure counts as detached, which makes redraw drop the node.
     */
    boolean glassNodeAttached(Object node) {
        if (node == null) return false;
        try { return nodeAttached.getBoolean(nodeOwner.get(node)); }
        catch (Throwable ignored) { return false; }
    }

    void glassWake() { schedule(); }

    BackgroundTheme backgroundTheme() { return settings.theme; }

    int glassSpeed() { return settings.speed; }

    int glassStrength() { return settings.strength; }

    int glassBlur() { return settings.blur; }

    int glassTint() { return settings.tint; }

    /**
     * Uses the same extraction as adaptScaffold's base: the upper 32 bits of the theme background
     * long.
     */
    int glassTheme(Object composer) throws Exception {
        Object theme = themeColors.invoke(null, composer);
        return (int) (themeBackground.getLong(themeGroup.get(theme)) >>> 32);
    }

    float glassDensity() {
        Activity current = activity.get();
        // Falls back to a density of 1 when no activity is tracked.
        return current == null ? 1f : current.getResources().getDisplayMetrics().density;
    }
}
