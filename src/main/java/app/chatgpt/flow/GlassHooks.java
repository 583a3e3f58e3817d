/*
 * Intercepts drawing in a Jetpack Compose UI and replaces chosen fills, path fills, gradient fades
 * and popup backgrounds with glass drawn over a shared FlowRenderer backdrop. The constructor
 * resolves fields and methods through ComposeSymbols, installs interceptors with module.glassHook
 * and passes further methods to module.glassDeopt. A scope-draw interceptor pushes a per-thread
 * Context stack that carries the current draw node, coordinator and size down to the fill
 * interceptors. Those interceptors classify the node by folding its ancestors' modifier chains for
 * Sentry tags. Thread-local flags set around named composables decide which FooterGradientRegistry
 * records new gradient elements, and the fade interceptors later query them. The module drives
 * frame, changed, foreground and destroyed, which reset caches and request redraws of tracked
 * nodes.
 */
package app.chatgpt.flow;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewParent;
import android.widget.PopupWindow;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

final class GlassHooks {
    private final FlowModule module;
    private final ClassLoader loader;
    private final ComposeSymbols symbols;
    /**
     * Kotlin Function1 interface that the draw-behind callback proxies implement; it is handed to
     * module.appendDrawBehind.
     */
    private final Class<?> function1;
    /**
     * Static field "a" of k771, read once; every Function1 proxy and the inset-band interceptor
     * return it as their call result.
     */
    private final Object unit;
    /**
     * Field "a" of the ol2 canvas wrapper, which holds the android Canvas that the fill
     * interceptors draw glass onto.
     */
    private final Field canvas;
    /**
     * Field "a" of the ew2 paint wrapper, which yields the android Paint whose color, style,
     * shader and blend mode decide whether a fill is replaced.
     */
    private final Field paintNative;
    private final Method paintBlendMode;
    /**
     * Field "u" of the qwj0 coordinator, which leads to its LayoutNode; every ancestor walk in
     * this class starts from it.
     */
    private final Field coordinatorLayout;
    private final Field layoutModifier;
    private final Field layoutView;
    /**
     * LayoutNode method "F", called on a layout node to step to the next node up during ancestor
     * walks.
     */
    private final Method parentLayout;
    private final Method worldPosition;
    private final Method layoutCoordinates;
    /**
     * Folds a modifier chain with a start value and a Function2 that takes (accumulator, element)
     * and returns the new accumulator; the tester proxies below depend on this contract.
     */
    private final Method foldModifier;
    private final Method requestDraw;
    private final Field drawNode;
    private final Field drawScope;
    private final Field drawParams;
    private final Field drawSize;
    private final Field paramsCanvas;
    /**
     * Function2 proxies passed to foldModifier. Each one reads the Sentry tag of
     * SentryTagModifierNodeElement entries and ignores every other element.
     */
    private final Object kindTester;
    private final Object chatLayoutTester;
    private final Object bottomScrimTester;
    private final Object edgeLayoutTester;
    private final Object settingsLayoutTester;
    private final Object composerContainerTester;
    /**
     * Top of the per-thread Context stack; each Context links to the one it replaced through
     * previous.
     */
    private final ThreadLocal<Context> current = new ThreadLocal<>();
    /**
     * Thread-local flags set only while a given composable runs; the gradient and indicator
     * interceptors read them to learn which screen part created a modifier.
     */
    private final ThreadLocal<Boolean> modeRowActive = new ThreadLocal<>();
    private final ThreadLocal<Boolean> conversationFooterGradientActive = new ThreadLocal<>();
    private final ThreadLocal<Boolean> dotConversationGradientActive = new ThreadLocal<>();
    private final ThreadLocal<Boolean> topBarActive = new ThreadLocal<>();
    private final ThreadLocal<Boolean> settingsHeaderGradientActive = new ThreadLocal<>();
    private final ThreadLocal<Boolean> settingsSearchActive = new ThreadLocal<>();
    /**
     * Holds 1 or 2 while a sidebar-edge composable runs; it is compared with the owner or
     * alignment argument of the edge gradient calls.
     */
    private final ThreadLocal<Integer> sidebarEdgeAlignment = new ThreadLocal<>();
    /**
     * Records gradient elements created under a given flag and binds them to their nodes, so fade
     * draws can ask owns(node).
     */
    private final FooterGradientRegistry navigationGradients = new FooterGradientRegistry();
    private final ThreadLocal<Boolean> navigationHostActive = new ThreadLocal<>();
    private final FooterGradientRegistry conversationGradients = new FooterGradientRegistry();
    private final FooterGradientRegistry topGradients = new FooterGradientRegistry();
    private final FooterGradientRegistry settingsGradients = new FooterGradientRegistry();
    private final FooterGradientRegistry leadingGradients = new FooterGradientRegistry();
    /**
     * One FooterFrostedRenderer per draw node, weakly keyed, so each frosted edge keeps its own
     * renderer state between frames.
     */
    private final Map<Object, FooterFrostedRenderer> footerMaterials = new WeakHashMap<>();
    /**
     * Role computed by kind() for each layout node. It is cleared on every frame, theme change and
     * indicator retag, because roles come from tags that can change.
     */
    private final Map<Object, Integer> kinds = new WeakHashMap<>();
    private final GlassRenderer material = new GlassRenderer();
    /**
     * Caches the draw-behind callback for each tagged modifier, so building the same modifier
     * again reuses one proxy instead of creating a new one.
     */
    private final Map<Object, Object> sentryCallbacks = new WeakHashMap<>();
    /**
     * Draw nodes that received or may receive glass; invalidateAll redraws them and drops those
     * that are gone. Duplicates are avoided by a linear identity scan in track().
     */
    private final ArrayList<WeakReference<Object>> nodes = new ArrayList<>();
    private final Map<PopupWindow, NativePopup> popups = new WeakHashMap<>();
    /**
     * Shared backdrop state: renderer, its size in pixels and its screen origin (left, top).
     * ensureBackdrop or backdrop() fill it in, and destroyed() clears it.
     */
    private FlowRenderer backdrop;
    private float width;
    private float height;
    private float left;
    private float top;
    /**
     * Theme base color from which Palette.isDark picks dark or light glass; the sidebar, indicator
     * and gradient interceptors overwrite it with the theme they read.
     */
    private int base = -14606047;
    /**
     * Timestamp handed to every renderer call; it also serves as the cache key for hasHomeSurface.
     */
    private long time;
    /**
     * The "tag" field of the Sentry tag element, resolved lazily by whichever tester first sees
     * one and then shared by all of them.
     */
    private Field sentryTag;
    /**
     * Long.MIN_VALUE marks the hasHomeSurface cache as invalid, since it never equals a real time
     * value.
     */
    private long homeSurfacesTime = Long.MIN_VALUE;
    private boolean homeSurfacesPresent;

    /**
     * Any symbol that cannot be resolved throws out of the constructor, so an instance exists only
     * when every required target was found. The install methods at the end run after the core
     * fill, Sentry and scope-draw interceptors are in place.
     */
    GlassHooks(FlowModule module, ClassLoader loader, ComposeSymbols symbols) throws Exception {
        this.module = module;
        this.loader = loader;
        this.symbols = symbols;
        Class<?> modifierNode = symbols.type("g5i0");
        Class<?> drawNode = symbols.type("pib0");
        Class<?> canvas = symbols.type("ol2");
        Class<?> paint = symbols.type("ew2");
        Class<?> coordinator = symbols.type("qwj0");
        Class<?> layoutNode = symbols.type("androidx.compose.ui.node.LayoutNode");
        function1 = symbols.type("kotlin.jvm.functions.Function1");
        Class<?> function2 = symbols.type("kotlin.jvm.functions.Function2");
        // Reads the static instance that the callback proxies return.
        unit = symbols.type("k771").getField("a").get(null);
        this.canvas = field(canvas, "a");
        paintNative = field(paint, "a");
        // Blend mode is read reflectively. isSurfaceFill accepts a custom xfermode only when this
        // reports SRC_OVER.
        paintBlendMode = Paint.class.getMethod("getBlendMode");
        coordinatorLayout = field(coordinator, "u");
        // LayoutNode fields: N1 is its modifier chain, o is its owning view, used for view
        // location and popup detection.
        layoutModifier = symbols.field("androidx.compose.ui.node.LayoutNode", "N1");
        layoutView = symbols.field("androidx.compose.ui.node.LayoutNode", "o");
        parentLayout = layoutNode.getDeclaredMethod("F");
        parentLayout.setAccessible(true);
        // Called with offset 0L; returns the coordinator's position packed as two floats, to which
        // screenPosition adds the view's screen location.
        worldPosition = symbols.method("qwj0", "R", long.class);
        worldPosition.setAccessible(true);
        // Static a0(node, 4) returns the coordinator for a draw node; drawContext and the
        // navigation interceptor use it when no scope-draw Context exists for that node.
        layoutCoordinates = symbols.method("kha0", "a0", symbols.type("y6x"), int.class);
        layoutCoordinates.setAccessible(true);
        foldModifier = modifierNode.getMethod("a", Object.class, function2);
        // Static F(node) requests a redraw of one draw node; invalidateAll calls it.
        requestDraw = symbols.method("bl7", "F", symbols.type("b600"));
        requestDraw.setAccessible(true);
        // pib0.a leads to the draw scope, pib0.b to its draw node; akf.a leads to the draw params,
        // whose field d holds the packed size and whose field c holds the canvas wrapper.
        drawScope = field(drawNode, "a");
        this.drawNode = field(drawNode, "b");
        this.drawParams = field(symbols.type("akf"), "a");
        drawSize = field(symbols.type("yjf"), "d");
        paramsCanvas = field(symbols.type("yjf"), "c");
        Class<?>[] inspectInterface = new Class<?>[]{function2};
        // Folds an int role over the chain: each tag's GlassPolicy.kind is merged with
        // GlassPolicy.combine. NAVIGATION_BAR and COMPOSER_BACKING count as NONE unless
        // uses328Signatures is true, so on older signatures NAVIGATION_BAR merges as
        // combine(value, NONE).
        kindTester = Proxy.newProxyInstance(loader, inspectInterface, (proxy, method, values) -> {
            // Object methods such as equals and hashCode can reach the proxy, for example when it
            // is stored in a map, so they are answered without touching the arguments.
            if (method.getDeclaringClass() == Object.class) {
                return objectMethod(proxy, method, values);
            }
            int value = (Integer) values[0];
            Object modifier = values[1];
            if (modifier.getClass().getName().equals("io.sentry.compose.SentryModifier$SentryTagModifierNodeElement")) {
                if (sentryTag == null) sentryTag = field(modifier.getClass(), "tag");
                int next = GlassPolicy.kind((String) sentryTag.get(modifier));
                value = GlassPolicy.combine(value, next != GlassPolicy.NAVIGATION_BAR && next != GlassPolicy.COMPOSER_BACKING || symbols.uses328Signatures() ? next : GlassPolicy.NONE);
            }
            return value;
        });
        // Boolean OR-fold: once the accumulator is true it stays true; otherwise the result is
        // whether this tag passes chatRootTag.
        chatLayoutTester = Proxy.newProxyInstance(loader, inspectInterface, (proxy, method, values) -> {
            if (method.getDeclaringClass() == Object.class) return objectMethod(proxy, method, values);
            if (Boolean.TRUE.equals(values[0])) return true;
            Object modifier = values[1];
            if (!modifier.getClass().getName().equals("io.sentry.compose.SentryModifier$SentryTagModifierNodeElement")) return false;
            if (sentryTag == null) sentryTag = field(modifier.getClass(), "tag");
            return GlassPolicy.chatRootTag((String) sentryTag.get(modifier));
        });
        // Same OR-fold as the chat tester, using bottomScrimTag.
        bottomScrimTester = Proxy.newProxyInstance(loader, inspectInterface, (proxy, method, values) -> {
            if (method.getDeclaringClass() == Object.class) return objectMethod(proxy, method, values);
            if (Boolean.TRUE.equals(values[0])) return true;
            Object modifier = values[1];
            if (!modifier.getClass().getName().equals("io.sentry.compose.SentryModifier$SentryTagModifierNodeElement")) return false;
            if (sentryTag == null) sentryTag = field(modifier.getClass(), "tag");
            return GlassPolicy.bottomScrimTag((String) sentryTag.get(modifier));
        });
        // Starts from a tab alignment (1 or 2) and drops to 0 once a tag passes tabEdgeTag for
        // that alignment; 0 then stays 0. The fade interceptor reads a result of 0 as vertical
        // tabs.
        edgeLayoutTester = Proxy.newProxyInstance(loader, inspectInterface, (proxy, method, values) -> {
            if (method.getDeclaringClass() == Object.class) return objectMethod(proxy, method, values);
            int value = (Integer) values[0];
            if (value == 0) return 0;
            Object modifier = values[1];
            if (!modifier.getClass().getName().equals("io.sentry.compose.SentryModifier$SentryTagModifierNodeElement")) return value;
            if (sentryTag == null) sentryTag = field(modifier.getClass(), "tag");
            return GlassPolicy.tabEdgeTag((String) sentryTag.get(modifier), value) ? 0 : value;
        });
        // Same OR-fold as the chat tester, using settingsTag.
        settingsLayoutTester = Proxy.newProxyInstance(loader, inspectInterface, (proxy, method, values) -> {
            if (method.getDeclaringClass() == Object.class) return objectMethod(proxy, method, values);
            if (Boolean.TRUE.equals(values[0])) return true;
            Object modifier = values[1];
            if (!modifier.getClass().getName().equals("io.sentry.compose.SentryModifier$SentryTagModifierNodeElement")) return false;
            if (sentryTag == null) sentryTag = field(modifier.getClass(), "tag");
            return GlassPolicy.settingsTag((String) sentryTag.get(modifier));
        });
        // Returns the first tag that passes composerContainerTag; the empty string means nothing
        // matched yet, and once a tag matches it is passed through unchanged.
        composerContainerTester = Proxy.newProxyInstance(loader, inspectInterface, (proxy, method, values) -> {
            if (method.getDeclaringClass() == Object.class) return objectMethod(proxy, method, values);
            if (!"".equals(values[0])) return values[0];
            Object modifier = values[1];
            if (!modifier.getClass().getName().equals("io.sentry.compose.SentryModifier$SentryTagModifierNodeElement")) return "";
            if (sentryTag == null) sentryTag = field(modifier.getClass(), "tag");
            String tag = (String) sentryTag.get(modifier);
            return GlassPolicy.composerContainerTag(tag) ? tag : "";
        });
        // Draw call whose arguments are the size (1), the coordinator (2) and the draw node (3).
        // Wrapping it pushes a Context that every fill made during that draw can read.
        Method scopeDraw = drawNode.getDeclaredMethod("b", symbols.type("wjf"), long.class, coordinator, symbols.type("b600"), symbols.type("ec60"));
        scopeDraw.setAccessible(true);
        module.glassHook(scopeDraw, chain -> {
            // Outside collection no Context is pushed, so the fill interceptors see null and let
            // the original drawing run.
            if (!module.glassCollecting()) return chain.proceed();
            Context value = new Context();
            value.previous = current.get();
            value.node = chain.getArg(3);
            value.coordinator = chain.getArg(2);
            long size = (Long) chain.getArg(1);
            // The packed size splits into width in the upper 32 bits and height in the lower 32
            // bits.
            value.width = hi(size);
            value.height = lo(size);
            current.set(value);
            try {
                return chain.proceed();
            } finally {
                // The stack is popped in finally, so an exception inside the draw cannot leave a
                // stale Context. The ThreadLocal is removed rather than set to null when nothing
                // remains.
                if (value.previous == null) current.remove();
                else current.set(value.previous);
            }
        });
        // Three fill primitives: a round rect e(l, t, r, b, rx, ry, paint), a circle b(radius,
        // packed center, paint) and a rect s(l, t, r, b, paint). One interceptor handles all three
        // and tells them apart by Method equality.
        Method roundRectFill = canvas.getDeclaredMethod("e", float.class, float.class, float.class, float.class, float.class, float.class, paint);
        Method circleFill = canvas.getDeclaredMethod("b", float.class, long.class, paint);
        Method rectangleFill = symbols.method("ol2", "s", float.class, float.class, float.class, float.class, paint);
        for (Method fill : new Method[]{roundRectFill, circleFill, rectangleFill}) {
            fill.setAccessible(true);
            module.glassHook(fill, chain -> {
                boolean handled = false;
                try {
                    Context value = current.get();
                    // Glass is considered only inside a pushed Context and when glass is
                    // configured; otherwise the fill runs unchanged.
                    if (value != null && module.glassConfigured()) {
                        float radiusX;
                        float radiusY;
                        RectF bounds;
                        Object controlBrush;
                        if (fill.equals(circleFill)) {
                            // A circle becomes a round rect whose radii equal its radius. For
                            // radius 10 centered at (50, 60) the bounds are 40,50,60,70 and both
                            // radii are 10.
                            float r = (Float) chain.getArg(0);
                            long center = (Long) chain.getArg(1);
                            bounds = new RectF(hi(center) - r, lo(center) - r, hi(center) + r, lo(center) + r);
                            radiusX = r;
                            radiusY = r;
                            controlBrush = chain.getArg(2);
                        } else {
                            bounds = new RectF((Float) chain.getArg(0), (Float) chain.getArg(1), (Float) chain.getArg(2), (Float) chain.getArg(3));
                            // Plain rects get zero radii; only the round-rect variant carries
                            // radii, at arguments 4 and 5, and its paint sits at 6 instead of 4.
                            radiusX = fill.equals(roundRectFill) ? (Float) chain.getArg(4) : 0;
                            radiusY = fill.equals(roundRectFill) ? (Float) chain.getArg(5) : 0;
                            controlBrush = chain.getArg(fill.equals(roundRectFill) ? 6 : 4);
                        }
                        Paint controlPaint = (Paint) paintNative.get(controlBrush);
                        int kind = kind(value);
                        // The main path uses GlassPolicy.eligible on fill size, node size,
                        // density, paint color and theme darkness. The composer container test
                        // runs only when that fails, since it walks ancestors.
                        boolean configuredCandidate = GlassPolicy.eligible(kind, bounds.width(), bounds.height(), value.width, value.height, module.glassDensity(), controlPaint.getColor(), Palette.isDark(base));
                        boolean composerCandidate = !configuredCandidate && composerContainerFill(value, bounds, controlPaint);
                        // A shader paint can only pass on 328 signatures, and only for a composer
                        // container or a shaderPanel-sized fill; isSurfaceFill rejects other
                        // shader paints.
                        boolean shader = controlPaint.getShader() != null && symbols.uses328Signatures() && (composerCandidate || GlassPolicy.shaderPanel(kind, bounds.width(), bounds.height(), value.width, value.height, module.glassDensity()));
                        if (isSurfaceFill(controlPaint, shader) && (configuredCandidate || composerCandidate)) {
                            // The node is tracked even when the backdrop is not ready yet, so
                            // invalidateAll redraws it once it is and the glass then appears.
                            track(value.node);
                            ensureBackdrop(value);
                            if (ready(kind)) {
                                locate(value);
                                int color = controlPaint.getColor();
                                // Chroma is the largest channel minus the smallest. For R=200,
                                // G=100, B=50 it is 150, above 65, so the fill is drawn even
                                // inside an injected area; a gray such as 0x303030 gives 0 and can
                                // be skipped.
                                int chroma = Math.max(color >>> 16 & 255, Math.max(color >>> 8 & 255, color & 255)) - Math.min(color >>> 16 & 255, Math.min(color >>> 8 & 255, color & 255));
                                // A neutral fill that an enclosing node already covered with glass is skipped.
                                handled = chroma <= 65 && alreadyInjected(value, bounds)
                                        || drawSurface(value, (Canvas) this.canvas.get(chain.getThisObject()), bounds, radiusX, radiusY, controlPaint.getColor(), false);
                            }
                        }
                    }
                } catch (Throwable error) {
                    module.glassError("Cannot draw glass control fill", error);
                }
                // Returning null skips the original fill only after glass was drawn or an ancestor
                // was found to cover it; any failure leaves handled false, so the original fill
                // still runs.
                return handled ? null : chain.proceed();
            });
        }
        // Static Sentry tag method (modifier, tag). After the original returns, the interceptor
        // may append a draw-behind callback that paints glass under the tagged element.
        Method sentryModifier = symbols.method("io.sentry.compose.e", "a", modifierNode, String.class);
        sentryModifier.setAccessible(true);
        module.glassHook(sentryModifier, chain -> {
            Object target = chain.proceed();
            String tag = (String) chain.getArg(1);
            // Untagged (NONE) and EXCLUDE tags are never wrapped; MainTabBar and COMPOSER_BACKING
            // tags are wrapped only on 328 signatures.
            if (GlassPolicy.kind(tag) == GlassPolicy.NONE || GlassPolicy.kind(tag) == GlassPolicy.EXCLUDE || ("MainTabBar".equals(tag) || GlassPolicy.kind(tag) == GlassPolicy.COMPOSER_BACKING) && !symbols.uses328Signatures()) return target;
            Object callback = sentryCallbacks.get(target);
            if (callback == null) {
                callback = Proxy.newProxyInstance(loader, new Class<?>[]{function1}, (proxy, method, values) -> {
                    if (method.getDeclaringClass() == Object.class) return objectMethod(proxy, method, values);
                    try {
                        Object draw = values[0];
                        // The draw scope argument leads to its draw node, which is tracked before
                        // any check so it is redrawn when settings change.
                        Object drawNodeValue = this.drawNode.get(draw);
                        track(drawNodeValue);
                        if (!module.glassConfigured() || !GlassPolicy.inject(tag)) return unit;
                        Context value = current.get();
                        if (value != null) ensureBackdrop(value);
                        // Needs a live Context with a ready backdrop, and VOICE is excluded.
                        if (value == null || !ready(kind(value)) || kind(value) == GlassPolicy.VOICE) return unit;
                        Object params = drawParams.get(drawScope.get(draw));
                        long size = drawSize.getLong(params);
                        float width = hi(size);
                        float height = lo(size);
                        float density = module.glassDensity();
                        // Only three tagged surfaces get glass: the tab bar, the composer backing
                        // under COMPOSER_BACKING and the sidebar panel. Each passes its own size as both
                        // the surface and container size to the GlassPolicy test.
                        boolean nativeNavigation = "MainTabBar".equals(tag) && symbols.uses328Signatures() && GlassPolicy.navigationBarSurface(width, height, width, height, density);
                        boolean composerBacking = "ConversationBottomArea".equals(tag) && symbols.uses328Signatures() && kind(value) == GlassPolicy.COMPOSER_BACKING && GlassPolicy.composerBacking(width, height, width, height, density);
                        boolean sidebarSurface = "FlowSidebarMaterialSurface".equals(tag) && GlassPolicy.sidebarSurface(width, height, density);
                        if (!(nativeNavigation || composerBacking || sidebarSurface)) return unit;
                        locate(value);
                        // Bounds are local to the draw scope, starting at its origin.
                        RectF bounds = new RectF(0, 0, width, height);
                        Canvas drawCanvas = canvas(draw);
                        // An enclosing callback has already painted this same rectangle, so it is
                        // not painted twice.
                        if (alreadyInjected(value, bounds)) return unit;
                        boolean dark = Palette.isDark(base);
                        if (drawSurface(value, drawCanvas, bounds, 0, 0, dark ? -14606047 : -1, false)) {
                            // The injected rect is stored in backdrop coordinates, so
                            // alreadyInjected in nested draws can compare it with a child's
                            // context.x/y plus its local bounds.
                            value.injected = new RectF(value.x + bounds.left, value.y + bounds.top, value.x + bounds.right, value.y + bounds.bottom);
                        }
                    } catch (Throwable error) {
                        module.glassError("Cannot draw glass composer button", error);
                    }
                    return unit;
                });
                sentryCallbacks.put(target, callback);
            }
            try {
                // The modifier with the draw-behind callback replaces the tagged modifier; if
                // appending fails, the untouched modifier is returned.
                return module.appendDrawBehind(target, callback);
            } catch (Throwable error) {
                module.glassError("Cannot attach glass composer button", error);
                return target;
            }
        });
        // Methods passed to module.glassDeopt: every akf method, pib0's overloads named "a" and
        // the coordinator's method mapped from e1.
        for (Method drawContent : symbols.type("akf").getDeclaredMethods()) module.glassDeopt(drawContent);
        for (Method tree : drawNode.getDeclaredMethods()) if (tree.getName().equals("a")) module.glassDeopt(tree);
        for (Method measure : coordinator.getDeclaredMethods()) if (measure.getName().equals(symbols.methodName("qwj0", "e1"))) module.glassDeopt(measure);
        // Further owner/method aliases passed to module.glassDeopt. Shared-gradient builds use a
        // different list, and owners whose class cannot be loaded are ignored.
        String[][] exemptions = {{"nje", "d"}, {"z9q", "invoke"}, {"a181", "H"}, {"sz2", "l"}, {"kff0", "c"}, {"yau", "d"}, {"aq00", "h"}, {"fy91", "f"}, {"nt51", "invoke"}, {"ot51", "invoke"}, {"pt51", "invoke"}, {"h3w0", "a"}, {"xa01", "e"}, {"xa01", "f"}, {"tzt", "invoke"}, {"t0u", "a"}, {"t0u", "b"}, {"t0u", "c"}, {"t0u", "h"}, {"t0u", "l"}, {"au00", "W0"}, {"nbf1", "c"}, {"kfi0", "a"}, {"nei0", "a"}, {"umt0", "m"}, {"umt0", "n"}, {"nst", "invoke"}, {"bl7", "q"}, {"bu00", "create"}, {"bu00", "update"}, {"dt51", "invoke"}, {"lqf0", "J"}, {"ppe", "invoke"}, {"grf1", "e"}, {"nqe1", "a"}, {"vof1", "b"}, {"p5y0", "invoke"}, {"r5y0", "invoke"}};
        if (symbols.usesSharedGradient()) exemptions = new String[][]{{"kfi0", "a"}, {"nei0", "a"}, {"aq00", "h"}, {"fy91", "f"}, {"xa01", "f"}, {"t0u", "a"}, {"t0u", "b"}, {"t0u", "c"}, {"t0u", "i"}, {"t0u", "l"}, {"au00", "W0"}, {"nst", "invoke"}, {"dt51", "invoke"}, {"lqf0", "J"}, {"grf1", "e"}, {"nbf1", "c"}, {"nqe1", "a"}, {"vof1", "b"}, {"p5y0", "invoke"}, {"r5y0", "invoke"}, {"g780", "invoke"}, {"yz6", "invoke"}, {"m60", "I"}, {"wnd0", "invoke"}, {"v0v", "invoke"}};
        // On shared-gradient builds other than 2631421, entries without an alias in ComposeSymbols
        // are skipped instead of being resolved.
        boolean optional = symbols.usesSharedGradient() && symbols.build != ComposeSymbols.BUILD_WITH_SHARED_GRADIENT;
        for (String[] exemption : exemptions) {
            if (optional && !symbols.hasAlias(exemption[0], exemption[1])) continue;
            try {
                String name = symbols.methodName(exemption[0], exemption[1]);
                for (Method method : symbols.methodOwner(exemption[0], exemption[1]).getDeclaredMethods()) if (method.getName().equals(name)) module.glassDeopt(method);
            } catch (ClassNotFoundException ignored) {
            }
        }
        // The remaining install steps; only the inset band step is limited to 328 signatures, and
        // it logs its own failure instead of throwing.
        installNavigationHostHooks(modifierNode);
        installExactSurfaceHooks(modifierNode, sentryModifier);
        installPanelPathHook(canvas, paint);
        installFooterGradientOwnership(modifierNode, function2);
        installComposerFadeHook(drawNode);
        if (symbols.uses328Signatures()) installInsetFadeHook(drawNode);
        installPopupHooks();
    }

    private void installNavigationHostHooks(Class<?> modifierNode) throws Exception {
        // Builds without the navigation host alias get none of these navigation interceptors.
        if (!symbols.hasAlias("flowNavigationHost", "invoke")) return;
        scope(symbols.method("flowNavigationHost", "invoke", Object.class, Object.class, Object.class), navigationHostActive, Boolean.TRUE);
        Method background = symbols.method("flowNavigationFade", "apply", modifierNode, long.class, symbols.type("p550"));
        background.setAccessible(true);
        Class<?> backgroundNode = symbols.type("flowNavigationFadeElement");
        Class<?> tabsNode = symbols.type("flowNavigationFadeNode");
        // Fold function that collects every flowNavigationFadeElement instance into the Set passed
        // as the start value; other elements are ignored.
        Object collector = Proxy.newProxyInstance(loader, new Class<?>[]{symbols.type("kotlin.jvm.functions.Function2")}, (proxy, method, values) -> {
            if (method.getDeclaringClass() == Object.class) return objectMethod(proxy, method, values);
            if (values[1].getClass() == backgroundNode) ((Set<Object>) values[0]).add(values[1]);
            return values[0];
        });
        module.glassHook(background, chain -> {
            Object result = chain.proceed();
            if (!Boolean.TRUE.equals(navigationHostActive.get())) return result;
            // Only fade elements added by this call belong to the navigation host.
            Set<Object> before = Collections.newSetFromMap(new IdentityHashMap<>());
            Set<Object> after = Collections.newSetFromMap(new IdentityHashMap<>());
            foldModifier.invoke(chain.getArg(0), before, collector);
            foldModifier.invoke(result, after, collector);
            for (Object element : after) if (!before.contains(element)) navigationGradients.rememberElement(element);
            return result;
        });
        // When the element creates or updates its node, the pair is bound in the navigation
        // registry so owns(node) can answer during drawing.
        module.glassHook(backgroundNode.getDeclaredMethod("create"), chain -> {
            Object node = chain.proceed();
            navigationGradients.bind(chain.getThisObject(), node);
            return node;
        });
        module.glassHook(backgroundNode.getDeclaredMethod("update", symbols.type("f5i0")), chain -> {
            navigationGradients.bind(chain.getThisObject(), chain.getArg(0));
            return chain.proceed();
        });
        Class<?> tabsState = symbols.type("flowNavigationFadeBuilder");
        Field tabsWrapper = field(tabsNode, "r");
        Field tabsActive = field(tabsState, "a");
        // OR-fold that becomes true when any element carries the "MainTabBarHost" Sentry tag.
        Object onBackdrop = Proxy.newProxyInstance(loader, new Class<?>[]{symbols.type("kotlin.jvm.functions.Function2")}, (proxy, method, values) -> {
            if (method.getDeclaringClass() == Object.class) return objectMethod(proxy, method, values);
            Object modifier = values[1];
            if (!modifier.getClass().getName().equals("io.sentry.compose.SentryModifier$SentryTagModifierNodeElement")) return values[0];
            if (sentryTag == null) sentryTag = field(modifier.getClass(), "tag");
            return Boolean.TRUE.equals(values[0]) || "MainTabBarHost".equals(sentryTag.get(modifier));
        });
        // Fade node draw W0(scope). While collecting, a fade owned by the navigation host, or a
        // tab wrapper below a MainTabBarHost ancestor, has its gradient replaced.
        Method backdropDraw = tabsNode.getDeclaredMethod("W0", symbols.type("pib0"));
        backdropDraw.setAccessible(true);
        Method drawMarker = symbols.type("pib0").getDeclaredMethod("a");
        drawMarker.setAccessible(true);
        module.glassHook(backdropDraw, chain -> {
            Object node = chain.getThisObject();
            boolean footer = navigationGradients.owns(node);
            if (module.glassCollecting()) {
                Object wrapper = tabsWrapper.get(node);
                // A tab wrapper is a flowNavigationFadeBuilder whose byte field "a" is 0; only
                // then are up to 32 ancestors searched for the host tag.
                boolean tabWrapper = wrapper != null && wrapper.getClass() == tabsState && tabsActive.getByte(wrapper) == 0;
                boolean inside = false;
                if (tabWrapper) {
                    Object coordinator = layoutCoordinates.invoke(null, node, 4);
                    Object current = coordinatorLayout.get(coordinator);
                    for (int depth = 0; depth < 32 && current != null; depth++, current = parentLayout.invoke(current)) {
                        if (Boolean.TRUE.equals(foldModifier.invoke(layoutModifier.get(current), false, onBackdrop))) {
                            inside = true;
                            break;
                        }
                    }
                }
                if (footer || inside) {
                    Object scope = chain.getArg(0);
                    // The frosted band is drawn only for tab wrappers inside the chat layout, and
                    // only when frosted footers are configured; band height comes from
                    // FooterFrostedGeometry.navigationBand.
                    if (tabWrapper && module.footerFrostedConfigured()) try {
                        Context context = drawContext(node, scope);
                        if (inLayoutScope(context, chatLayoutTester)) drawFrostedEdge(context, scope, context.width, FooterFrostedGeometry.navigationBand(context.height, module.glassDensity()));
                    } catch (Throwable error) {
                        module.glassError("Cannot draw frosted navigation band", error);
                    }
                    track(node);
                    // pib0.a is called on the scope in place of the fade body, and null is
                    // returned without proceeding, so the original gradient is not painted.
                    drawMarker.invoke(scope);
                    return null;
                }
            }
            return chain.proceed();
        });
        // Composables around the home, input panel, navigation bar and conversation bottom are
        // passed to module.glassDeopt.
        for (String[] surface : new String[][]{{"flowHomeContent", "compose"}, {"flowHomeKeyboard", "invoke"}, {"flowInputPanelHost", "compose"}, {"flowInputPanel", "compose"}, {"flowNavigationBar", "compose"}, {"flowConversationBottom", "compose"}}) {
            for (Method method : symbols.methodOwner(surface[0], surface[1]).getDeclaredMethods()) if (method.getName().equals(symbols.methodName(surface[0], surface[1]))) module.glassDeopt(method);
        }
        for (Method method : symbols.methodOwner("flowNavigationHost", "invoke").getDeclaredMethods()) if (method.getName().equals("invoke")) module.glassDeopt(method);
        for (Method method : symbols.methodOwner("flowNavigationBackground", "compose").getDeclaredMethods()) if (method.getName().equals(symbols.methodName("flowNavigationBackground", "compose"))) module.glassDeopt(method);
    }

    private void installFooterGradientOwnership(Class<?> modifierNode, Class<?> function2) throws Exception {
        // bu00 is the gradient brush element. Each proxy below records bu00 elements from a folded
        // chain into one registry: footer into conversationGradients, settings into
        // settingsGradients, leading into leadingGradients and top into topGradients.
        Class<?> brushElement = symbols.type("bu00");
        Object inspectFooter = Proxy.newProxyInstance(loader, new Class<?>[]{function2}, (proxy, method, values) -> {
            if (method.getDeclaringClass() == Object.class) return objectMethod(proxy, method, values);
            Object element = values[1];
            if (element.getClass() == brushElement) conversationGradients.rememberElement(element);
            return values[0];
        });
        Object inspectSettings = Proxy.newProxyInstance(loader, new Class<?>[]{function2}, (proxy, method, values) -> {
            if (method.getDeclaringClass() == Object.class) return objectMethod(proxy, method, values);
            Object element = values[1];
            if (element.getClass() == brushElement) settingsGradients.rememberElement(element);
            return values[0];
        });
        Object inspectLeading = Proxy.newProxyInstance(loader, new Class<?>[]{function2}, (proxy, method, values) -> {
            if (method.getDeclaringClass() == Object.class) return objectMethod(proxy, method, values);
            Object element = values[1];
            if (element.getClass() == brushElement) leadingGradients.rememberElement(element);
            return values[0];
        });
        Object inspectTop = Proxy.newProxyInstance(loader, new Class<?>[]{function2}, (proxy, method, values) -> {
            if (method.getDeclaringClass() == Object.class) return objectMethod(proxy, method, values);
            Object element = values[1];
            if (element.getClass() == brushElement) topGradients.rememberElement(element);
            return values[0];
        });
        // Two sets of composables create these gradients: builds with usesSharedGradient route
        // them through one shared edge function, older builds through separate calls.
        if (symbols.usesSharedGradient()) installSharedGradientOwnership(modifierNode, inspectFooter, inspectTop, inspectSettings, inspectLeading);
        else installLegacyGradientOwnership(modifierNode, inspectFooter, inspectTop, inspectSettings, inspectLeading);
        Method create = brushElement.getDeclaredMethod("create");
        create.setAccessible(true);
        // The element-node pair from create, and from update's argument, is passed to all four
        // registries, whose owns(node) is then queried by the fade interceptor.
        module.glassHook(create, chain -> {
            Object node = chain.proceed();
            conversationGradients.bind(chain.getThisObject(), node);
            topGradients.bind(chain.getThisObject(), node);
            settingsGradients.bind(chain.getThisObject(), node);
            leadingGradients.bind(chain.getThisObject(), node);
            return node;
        });
        Method update = brushElement.getDeclaredMethod("update", symbols.type("f5i0"));
        update.setAccessible(true);
        module.glassHook(update, chain -> {
            Object node = chain.proceed();
            conversationGradients.bind(chain.getThisObject(), chain.getArg(0));
            topGradients.bind(chain.getThisObject(), chain.getArg(0));
            settingsGradients.bind(chain.getThisObject(), chain.getArg(0));
            leadingGradients.bind(chain.getThisObject(), chain.getArg(0));
            return node;
        });
    }

    /**
     * Scope interceptors on the older call layout set a flag or alignment around a composable and
     * restore the previous value, so nested or re-entrant calls see the right state.
     */
    private void installLegacyGradientOwnership(Class<?> modifierNode, Object inspectFooter, Object inspectTop, Object inspectSettings, Object inspectLeading) throws Exception {
        Method hostDraw = symbols.method("tzt", "invoke", Object.class, Object.class);
        hostDraw.setAccessible(true);
        module.glassHook(hostDraw, chain -> {
            Integer previous = sidebarEdgeAlignment.get();
            sidebarEdgeAlignment.set(2);
            try {
                return chain.proceed();
            } finally {
                if (previous == null) sidebarEdgeAlignment.remove();
                else sidebarEdgeAlignment.set(previous);
            }
        });
        Method contentFrame = symbols.method("t0u", "l", symbols.type("yd01"), symbols.type("tpb0"), function1, symbols.type("ijn0"), symbols.type("j3c1"), modifierNode, symbols.type("a1q"), int.class);
        contentFrame.setAccessible(true);
        module.glassHook(contentFrame, chain -> {
            Integer previous = sidebarEdgeAlignment.get();
            sidebarEdgeAlignment.set(1);
            try {
                return chain.proceed();
            } finally {
                if (previous == null) sidebarEdgeAlignment.remove();
                else sidebarEdgeAlignment.set(previous);
            }
        });
        Method footer = symbols.method("nst", "invoke", Object.class, Object.class);
        footer.setAccessible(true);
        module.glassHook(footer, chain -> {
            Boolean previous = conversationFooterGradientActive.get();
            conversationFooterGradientActive.set(true);
            try {
                return chain.proceed();
            } finally {
                if (previous == null) conversationFooterGradientActive.remove();
                else conversationFooterGradientActive.set(previous);
            }
        });
        // Gradient calls with arguments (6, 0) made inside the conversation footer belong to the
        // footer. Arguments with second value 4 inside settings search belong to the settings
        // registry and also supply the theme from argument 3.
        Method edgeGradient = symbols.method("bl7", "q", int.class, int.class, long.class, symbols.type("a1q"), modifierNode, symbols.type("vox0"), boolean.class);
        edgeGradient.setAccessible(true);
        module.glassHook(edgeGradient, chain -> {
            Object result = chain.proceed();
            if (Boolean.TRUE.equals(conversationFooterGradientActive.get()) && Integer.valueOf(6).equals(chain.getArg(0)) && Integer.valueOf(0).equals(chain.getArg(1))) {
                foldModifier.invoke(result, 0, inspectFooter);
            }
            if (Boolean.TRUE.equals(settingsSearchActive.get()) && Integer.valueOf(4).equals(chain.getArg(1))) {
                foldModifier.invoke(result, 0, inspectSettings);
                try {
                    base = module.glassTheme(chain.getArg(3));
                } catch (Throwable error) {
                    module.glassError("Cannot read settings search theme", error);
                }
            }
            return result;
        });
        Method settingsSearch = symbols.method("grf1", "e", symbols.type("x6z0"), symbols.type("vox0"), function1, symbols.type("kotlin.jvm.functions.Function0"), modifierNode, symbols.type("a1q"), int.class);
        settingsSearch.setAccessible(true);
        module.glassHook(settingsSearch, chain -> {
            Boolean previous = settingsSearchActive.get();
            settingsSearchActive.set(true);
            try {
                return chain.proceed();
            } finally {
                if (previous == null) settingsSearchActive.remove();
                else settingsSearchActive.set(previous);
            }
        });
        Method settingsHeader = symbols.method("ppe", "invoke", Object.class, Object.class, Object.class, Object.class);
        settingsHeader.setAccessible(true);
        module.glassHook(settingsHeader, chain -> {
            Boolean previous = settingsHeaderGradientActive.get();
            settingsHeaderGradientActive.set(true);
            try {
                return chain.proceed();
            } finally {
                if (previous == null) settingsHeaderGradientActive.remove();
                else settingsHeaderGradientActive.set(previous);
            }
        });
        Method topBar = symbols.method("dt51", "invoke", Object.class, Object.class);
        topBar.setAccessible(true);
        module.glassHook(topBar, chain -> {
            Boolean previous = topBarActive.get();
            topBarActive.set(true);
            try {
                return chain.proceed();
            } finally {
                if (previous == null) topBarActive.remove();
                else topBarActive.set(previous);
            }
        });
        // Three checks, any of which may apply. (1, 0) under the top bar marks a top gradient. A
        // first argument equal to the sidebar alignment marks a sidebar edge when the second is 8
        // for alignment 2 or 0 for alignment 1; for example (2, 8) matches and (2, 0) does not.
        // First argument 1 under the settings header marks a settings gradient.
        Method headerGradient = symbols.method("lqf0", "J", int.class, int.class, long.class, symbols.type("a1q"), modifierNode, symbols.type("vox0"), boolean.class);
        headerGradient.setAccessible(true);
        module.glassHook(headerGradient, chain -> {
            Object result = chain.proceed();
            if (Boolean.TRUE.equals(topBarActive.get()) && Integer.valueOf(1).equals(chain.getArg(0)) && Integer.valueOf(0).equals(chain.getArg(1))) {
                foldModifier.invoke(result, 0, inspectTop);
            }
            Integer alignment = sidebarEdgeAlignment.get();
            if (alignment != null && alignment.equals(chain.getArg(0)) && Integer.valueOf(alignment == 2 ? 8 : 0).equals(chain.getArg(1))) {
                foldModifier.invoke(result, 0, inspectLeading);
                try {
                    base = module.glassTheme(chain.getArg(3));
                } catch (Throwable error) {
                    module.glassError("Cannot read sidebar edge theme", error);
                }
            }
            if (Boolean.TRUE.equals(settingsHeaderGradientActive.get()) && Integer.valueOf(1).equals(chain.getArg(0))) {
                foldModifier.invoke(result, 0, inspectSettings);
                try {
                    base = module.glassTheme(chain.getArg(3));
                } catch (Throwable error) {
                    module.glassError("Cannot read settings header theme", error);
                }
            }
            return result;
        });
    }

    /**
     * Newer call layout: flags are set by scope() around composables, and one gradient interceptor
     * routes elements by its owner argument.
     */
    private void installSharedGradientOwnership(Class<?> modifierNode, Object inspectFooter, Object inspectTop, Object inspectSettings, Object inspectLeading) throws Exception {
        Class<?> composer = symbols.type("a1q");
        Class<?> gradientEdge = symbols.type("vox0");
        if (symbols.uses328Signatures()) {
            // On 328 signatures the directory search gradient is also inspected under the settings
            // header flag and retagged as FlowToolsSearchBacking, which later classification looks
            // for.
            scope(symbols.method("nbf1", "c", int.class, composer, modifierNode, gradientEdge), conversationFooterGradientActive, Boolean.TRUE);
            Method dotRow = symbols.method("flowDotConversation", "invoke", Object.class, Object.class);
            scope(dotRow, dotConversationGradientActive, Boolean.TRUE);
            module.glassDeopt(dotRow);
            Method directorySearchGradient = symbols.method("flowDirectorySearchGradient", "apply", modifierNode, gradientEdge, long.class, composer, int.class, int.class);
            directorySearchGradient.setAccessible(true);
            module.glassHook(directorySearchGradient, chain -> {
                Object result = chain.proceed();
                if (!Boolean.TRUE.equals(settingsHeaderGradientActive.get())) return result;
                try {
                    foldModifier.invoke(result, 0, inspectSettings);
                    return markTabBacking(modifierNode, result, "FlowToolsSearchBacking");
                } catch (Throwable error) {
                    module.glassError("Cannot inspect directory search gradient", error);
                    return result;
                }
            });
            module.glassDeopt(directorySearchGradient);
            Method directorySearchSurface = symbols.method("flowDirectorySearch", "compose", String.class, String.class, symbols.type("kotlin.jvm.functions.Function0"), gradientEdge, modifierNode, modifierNode, modifierNode, symbols.type("flowElevatedStyle"), boolean.class, composer, int.class, int.class);
            module.glassDeopt(directorySearchSurface);
        }
        Class<?> zeroArg = symbols.type("kotlin.jvm.functions.Function0");
        scope(symbols.method("nst", "invoke", Object.class, Object.class), conversationFooterGradientActive, Boolean.TRUE);
        scope(symbols.method("dt51", "invoke", Object.class, Object.class), topBarActive, Boolean.TRUE);
        // The t0u.l content frame has one more modifier parameter on 321 signatures; both variants
        // set alignment 1, and v0v sets 2.
        scope(symbols.uses321Signatures()
                ? symbols.method("t0u", "l", symbols.type("yd01"), symbols.type("tpb0"), function1, symbols.type("ijn0"), symbols.type("j3c1"), modifierNode, modifierNode, composer, int.class)
                : symbols.method("t0u", "l", symbols.type("yd01"), symbols.type("tpb0"), function1, symbols.type("ijn0"), symbols.type("j3c1"), modifierNode, composer, int.class), sidebarEdgeAlignment, 1);
        scope(symbols.method("v0v", "invoke", Object.class, Object.class), sidebarEdgeAlignment, 2);
        scope(symbols.uses321Signatures()
                ? symbols.method("grf1", "e", symbols.type("x6z0"), symbols.type("xx91"), gradientEdge, symbols.type("zsa0"), symbols.type("om50"), function1, zeroArg, modifierNode, composer, int.class)
                : symbols.method("grf1", "e", symbols.type("x6z0"), gradientEdge, symbols.type("zsa0"), symbols.type("om50"), function1, zeroArg, modifierNode, composer, int.class), settingsSearchActive, Boolean.TRUE);
        scope(symbols.method("wnd0", "invoke", Object.class, Object.class), settingsSearchActive, Boolean.TRUE);
        if (symbols.uses328Signatures()) {
            scope(symbols.method("g780", "invoke", Object.class, Object.class), settingsHeaderGradientActive, Boolean.TRUE);
            scope(symbols.method("yz6", "invoke", modifierNode, composer, int.class), settingsHeaderGradientActive, Boolean.TRUE);
        } else {
            scope(symbols.method("g780", "invoke", Object.class, Object.class, Object.class, Object.class), settingsHeaderGradientActive, Boolean.TRUE);
            // Builds 2631428, 2631431, 2631432 and 321 signatures use the five-argument yz6
            // overload; other older builds use four arguments.
            if (symbols.build == 2631428 || symbols.build == 2631431 || symbols.build == 2631432 || symbols.uses321Signatures())
                scope(symbols.method("yz6", "invoke", Object.class, Object.class, Object.class, Object.class, Object.class), settingsHeaderGradientActive, Boolean.TRUE);
            else
                scope(symbols.method("yz6", "invoke", Object.class, Object.class, Object.class, Object.class), settingsHeaderGradientActive, Boolean.TRUE);
        }
        Method overlayGradient = symbols.method("lqf0", "J", modifierNode, gradientEdge, int.class, long.class, boolean.class, composer, int.class);
        overlayGradient.setAccessible(true);
        module.glassHook(overlayGradient, chain -> {
            Object result = chain.proceed();
            int owner = (Integer) chain.getArg(2);
            // Precedence picks the registry. Owner 2 inside a footer or dot conversation means
            // footer. Owner 1 under the top bar means top. An owner equal to the sidebar alignment
            // means sidebar edge. Otherwise the settings flags mean settings. For example, owner 2
            // in the footer goes to footer even when settings flags are also set.
            Object inspector = owner == 2 && (Boolean.TRUE.equals(conversationFooterGradientActive.get()) || Boolean.TRUE.equals(dotConversationGradientActive.get())) ? inspectFooter : owner == 1 && Boolean.TRUE.equals(topBarActive.get()) ? inspectTop : Integer.valueOf(owner).equals(sidebarEdgeAlignment.get()) ? inspectLeading : Boolean.TRUE.equals(settingsSearchActive.get()) || Boolean.TRUE.equals(settingsHeaderGradientActive.get()) ? inspectSettings : null;
            if (inspector != null) try {
                foldModifier.invoke(result, 0, inspector);
                // Only sidebar and settings edges update the theme base, read from argument 5.
                if (inspector == inspectLeading || inspector == inspectSettings) base = module.glassTheme(chain.getArg(5));
            } catch (Throwable error) {
                module.glassError("Cannot track shared edge material", error);
            }
            return result;
        });
        Method bottomEdge = symbols.method("c1c0", "o", modifierNode, gradientEdge, long.class, boolean.class, boolean.class, composer, int.class, int.class);
        if (symbols.uses328Signatures()) {
            bottomEdge.setAccessible(true);
            // Composer bottom edges are recorded in the footer registry; inside a dot conversation
            // the result is also retagged FlowDotComposerBacking.
            module.glassHook(bottomEdge, chain -> {
                Object result = chain.proceed();
                boolean dotComposer = Boolean.TRUE.equals(dotConversationGradientActive.get());
                if (!dotComposer && !Boolean.TRUE.equals(conversationFooterGradientActive.get())) return result;
                try {
                    foldModifier.invoke(result, 0, inspectFooter);
                    if (!dotComposer) return result;
                    return markTabBacking(modifierNode, result, "FlowDotComposerBacking");
                } catch (Throwable error) {
                    module.glassError("Cannot inspect composer bottom gradient", error);
                    return result;
                }
            });
        }
        // The bottom edge method is passed to glassDeopt on every signature, even though the
        // interceptor above is installed only on 328.
        module.glassDeopt(bottomEdge);
        if (symbols.uses328Signatures()) {
            Method composerSurface = symbols.method("flowComposerFooterTag", "apply", symbols.type("p550"), boolean.class, symbols.type("flowEmptyModifier"), String.class, modifierNode);
            composerSurface.setAccessible(true);
            module.glassHook(composerSurface, chain -> {
                Object result = chain.proceed();
                String tag = (String) chain.getArg(3);
                // GlassPolicy.composerTag may swap the composer footer's Sentry tag depending on
                // the conversation footer flag; an unchanged tag keeps the original result.
                String next = GlassPolicy.composerTag(tag, Boolean.TRUE.equals(conversationFooterGradientActive.get()), true);
                if (Objects.equals(tag, next)) return result;
                Method sentryTag = symbols.method("io.sentry.compose.e", "a", modifierNode, String.class);
                sentryTag.setAccessible(true);
                return sentryTag.invoke(null, result, next);
            });
        }
    }

    /**
     * Wraps a modifier in a Sentry tag modifier with the given tag, so tag-based classification
     * can find it.
     */
    private Object markTabBacking(Class<?> modifierNode, Object modifier, String tag) throws Exception {
        Method sentryTag = symbols.method("io.sentry.compose.e", "a", modifierNode, String.class);
        sentryTag.setAccessible(true);
        return sentryTag.invoke(null, modifier, tag);
    }

    // Sets the thread-local flag for the duration of the hooked call and restores the previous value afterwards.
    private <T> void scope(Method method, ThreadLocal<T> field, T value) {
        method.setAccessible(true);
        module.glassHook(method, chain -> {
            T previous = field.get();
            field.set(value);
            try {
                return chain.proceed();
            } finally {
                // remove() rather than set(null), so the outermost scope leaves no entry behind on
                // the thread.
                if (previous == null) field.remove();
                else field.set(previous);
            }
        });
    }

    private void installExactSurfaceHooks(Class<?> modifierNode, Method sentryModifier) throws Exception {
        boolean shared = symbols.usesSharedGradient();
        // Parameter positions in t0u.c differ by layout: shared builds use 14 parameters, with the
        // modifier at 10, the theme at 11 and the changed flags at 13; older builds use 11, with
        // positions 8, 9 and 10.
        int brushIndex = shared ? 10 : 8;
        int themeIndex = brushIndex + 1;
        int modifierIndex = shared ? 13 : 10;
        Method sidebarPanel = null;
        for (Method method : symbols.methodOwner("t0u", "c").getDeclaredMethods()) {
            Class<?>[] parameters = method.getParameterTypes();
            if (method.getName().equals(symbols.methodName("t0u", "c")) && parameters.length == modifierIndex + 1 && parameters[brushIndex] == modifierNode) sidebarPanel = method;
        }
        // With no matching overload, the constructor fails as a whole.
        if (sidebarPanel == null) throw new NoSuchMethodException("Sidebar content background");
        sidebarPanel.setAccessible(true);
        module.glassHook(sidebarPanel, chain -> {
            try {
                base = module.glassTheme(chain.getArg(themeIndex));
            } catch (Throwable error) {
                module.glassError("Cannot read sidebar theme", error);
            }
            Object[] values = chain.getArgs().toArray();
            // The sidebar panel modifier receives the FlowSidebarMaterialSurface tag, which the
            // draw-behind callback later matches.
            values[brushIndex] = sentryModifier.invoke(null, values[brushIndex], "FlowSidebarMaterialSurface");
            // Rewrites the 3-bit Compose "changed" flags of the tagged parameter.
            int shift = shared ? 0 : 24;
            // With shift 0, flags 0x23 become 0x24: the low three bits are cleared and set to 4.
            // With shift 24, bits 24 to 26 are cleared and bit 26 is set.
            values[modifierIndex] = 4 << shift | ((Integer) values[modifierIndex]) & ~(7 << shift);
            return chain.proceed(values);
        });
        Method selectorRow = symbols.method("p5y0", "invoke", Object.class, Object.class, Object.class);
        selectorRow.setAccessible(true);
        module.glassHook(selectorRow, chain -> {
            Boolean previous = modeRowActive.get();
            modeRowActive.set(true);
            try {
                return chain.proceed();
            } finally {
                if (previous == null) modeRowActive.remove();
                else modeRowActive.set(previous);
            }
        });
        // Only builds with 321 and without 328 signatures put the modifier, size and theme at
        // positions 0, 1 and 2; others use 2, 3 and 1.
        boolean legacySignature = symbols.uses321Signatures() && !symbols.uses328Signatures();
        int modifierArg = legacySignature ? 0 : 2;
        int sizeArg = legacySignature ? 1 : 3;
        int themeArg = legacySignature ? 2 : 1;
        Method indicator = legacySignature
                ? symbols.method("vb6", "z", modifierNode, modifierNode, symbols.type("p550"), int.class, boolean.class)
                : symbols.method("vb6", "z", int.class, symbols.type("p550"), modifierNode, modifierNode, boolean.class);
        indicator.setAccessible(true);
        module.glassHook(indicator, chain -> {
            if (!Boolean.TRUE.equals(modeRowActive.get())) return chain.proceed();
            // Only an indicator inside the mode row whose own modifier folds to SWITCH is
            // retagged; anything else passes through unchanged.
            if (((Integer) foldModifier.invoke(chain.getArg(modifierArg), 0, kindTester)) != GlassPolicy.SWITCH) return chain.proceed();
            try {
                base = module.glassTheme(chain.getArg(themeArg));
            } catch (Throwable error) {
                module.glassError("Cannot read mode indicator theme", error);
            }
            Object[] values = chain.getArgs().toArray();
            values[sizeArg] = sentryModifier.invoke(null, values[sizeArg], "FlowModeSelectionIndicator");
            // Cached roles are dropped because the new tag can change how nodes below the
            // indicator classify.
            kinds.clear();
            return chain.proceed(values);
        });
    }

    private void installComposerFadeHook(Class<?> drawNode) throws Exception {
        Method skipDraw = drawNode.getDeclaredMethod("a");
        skipDraw.setAccessible(true);
        // au00 is the gradient fade node. Field o holds its tab alignment and q a top-edge flag,
        // w1 returns its edge brush, and vox0's a, c and d give whether the edge is active and its
        // start and end values.
        Class<?> fadeNode = symbols.type("au00");
        Method fadeDraw = symbols.method("au00", "W0", drawNode);
        fadeDraw.setAccessible(true);
        Field fadeAlignment = field(fadeNode, "o");
        Field fadeTopEdge = field(fadeNode, "q");
        Method fadeBrush = symbols.method("au00", "w1");
        fadeBrush.setAccessible(true);
        Class<?> edgeOffsets = symbols.type("vox0");
        Method edgeActive = edgeOffsets.getMethod("a");
        Method edgeStart = edgeOffsets.getMethod("c");
        Method edgeEnd = edgeOffsets.getMethod("d");
        edgeActive.setAccessible(true);
        edgeStart.setAccessible(true);
        edgeEnd.setAccessible(true);
        module.glassHook(fadeDraw, chain -> {
            Context context = current.get();
            Object node = chain.getThisObject();
            boolean collecting = module.glassCollecting();
            boolean chatGpt328 = symbols.uses328Signatures();
            // On 328 signatures a fade drawn outside its own scope-draw Context gets a fresh one
            // built from its coordinator; if that fails, the original fade is drawn.
            if (chatGpt328 && collecting && (context == null || context.node != node)) try {
                context = drawContext(node, chain.getArg(0));
            } catch (Throwable error) {
                module.glassError("Cannot resolve composer gradient node", error);
                return chain.proceed();
            }
            boolean footer = conversationGradients.owns(node);
            boolean topScrim = topGradients.owns(node);
            boolean settings = settingsGradients.owns(node) || context != null && inSettingsScope(context);
            boolean edge = leadingGradients.owns(node);
            // A top-scrim fade counts as glass only in settings or while the module reports the
            // bottom scrim as active.
            boolean navBottomScrim = topScrim && (settings || module.glassBottomScrimActive());
            int tabAlignment = fadeAlignment.getInt(node);
            boolean verticalTabs = false;
            // Vertical tabs are detected only for alignments 1 and 2, by folding this node's
            // modifier chain with the edge tester, where 0 means a tab edge tag matched.
            if (chatGpt328 && collecting && context != null && (tabAlignment == 1 || tabAlignment == 2)) try {
                verticalTabs = ((Integer) foldModifier.invoke(layoutModifier.get(coordinatorLayout.get(context.coordinator)), tabAlignment, edgeLayoutTester)) == 0;
            } catch (Throwable error) {
                module.glassError("Cannot inspect tab edge layout", error);
            }
            boolean glassFade = footer || navBottomScrim || settings || edge || verticalTabs;
            boolean inChatRegion = false;
            if (collecting && !glassFade && context != null) {
                // The chat-region walk costs up to 32 ancestor folds, so it runs only when no
                // registry or tester already claimed the fade.
                inChatRegion = inLayoutScope(context, chatLayoutTester);
            }
            // A route fade is a boundary fade at the chat edge; it is suppressed without drawing
            // frosted glass.
            boolean routeFade = collecting && !glassFade && context != null && isChatBoundaryFade(context, inChatRegion);
            boolean chatGpt328TabFade = chatGpt328 && inChatRegion && (tabAlignment == 1 || tabAlignment == 2) && GlassPolicy.suppressBoundaryFade(kind(context), true);
            if (footer || topScrim || settings || edge || verticalTabs) track(node);
            // Outside collection, or when neither a glass fade nor a route fade applies, the
            // gradient draws as usual.
            if (!collecting || !glassFade && !routeFade) return chain.proceed();
            if (context != null) track(context.node);
            if ((glassFade || chatGpt328TabFade) && module.footerFrostedConfigured()) try {
                Object scope = chain.getArg(0);
                if (context == null || context.node != node) context = drawContext(node, scope);
                Object params = drawParams.get(drawScope.get(scope));
                long size = drawSize.getLong(params);
                Object brush = fadeBrush.invoke(node);
                // Edge start is used when (alignment == 1) differs from the active flag, otherwise
                // edge end. Alignment 1 with inactive edge gives start, alignment 1 with active
                // edge gives end, and alignment 2 with active edge gives start.
                float revealDistance = ((Number) (tabAlignment == 1 != ((Boolean) edgeActive.invoke(brush)) ? edgeStart : edgeEnd).invoke(brush)).floatValue();
                // Geometry uses the scope height, density, alignment, the top-edge flag and the
                // chosen reveal distance; a null geometry or zero alpha draws nothing.
                FooterFrostedGeometry geometry = FooterFrostedGeometry.create(lo(size), module.glassDensity(), tabAlignment, fadeTopEdge.getBoolean(node), revealDistance);
                if (geometry != null && geometry.alpha > 0) drawFrostedEdge(context, scope, hi(size), geometry);
            } catch (Throwable error) {
                module.glassError("Cannot draw frosted scroll edge region", error);
            }
            // The fade body is replaced by pib0.a and null is returned, so a claimed fade never
            // paints its gradient, even when frosted drawing is off or failed.
            skipDraw.invoke(chain.getArg(0));
            return null;
        });
    }

    /**
     * Builds a Context for a node outside the scope-draw stack: previous stays null and kind stays
     * -1 until kind() computes it.
     */
    private Context drawContext(Object node, Object scope) throws Exception {
        Context context = new Context();
        context.node = node;
        context.coordinator = layoutCoordinates.invoke(null, node, 4);
        long size = drawSize.getLong(drawParams.get(drawScope.get(scope)));
        context.width = hi(size);
        context.height = lo(size);
        return context;
    }

    /**
     * Draws frosted glass over a band of the given width. The backdrop is created if needed, the
     * node is tracked, and the node's own renderer is reused, so one node keeps one renderer
     * across frames.
     */
    private void drawFrostedEdge(Context context, Object scope, float width, FooterFrostedGeometry geometry) throws Exception {
        if (geometry == null || geometry.alpha <= 0 || width <= 0) return;
        ensureBackdrop(context);
        locate(context);
        track(context.node);
        FooterFrostedRenderer renderer = footerMaterials.get(context.node);
        if (renderer == null) {
            renderer = new FooterFrostedRenderer();
            footerMaterials.put(context.node, renderer);
        }
        // Width and height passed after the backdrop are the backdrop's full size, while the width
        // argument limits the band itself.
        renderer.draw(canvas(scope), geometry, width, context.x, context.y, backdrop, this.width, height, base, module.glassSpeed(), module.glassStrength(), time, module.glassDensity(), module.glassBlur(), module.glassTint());
    }

    private void installInsetFadeHook(Class<?> drawNode) {
        try {
            // j8b holds three measurables (a, b, c) and a float d; c(scope) on each returns an int
            // height.
            Class<?> bands = symbols.type("j8b");
            Class<?> measurable = symbols.type("aoj1");
            Field bottomBand = field(bands, "a");
            Field gapBand = field(bands, "b");
            Field topBand = field(bands, "c");
            Field zoneHeight = field(bands, "d");
            Method measure = measurable.getMethod("c", symbols.type("t200"));
            measure.setAccessible(true);
            Method band = bands.getDeclaredMethod("invoke", Object.class);
            band.setAccessible(true);
            module.glassHook(band, chain -> {
                Object scope = chain.getArg(0);
                // Only a draw-scope argument inside collection is handled; everything else runs
                // the original.
                if (!module.glassCollecting() || !drawNode.isInstance(scope)) return chain.proceed();
                try {
                    Object owner = chain.getThisObject();
                    Context context = drawContext(this.drawNode.get(scope), scope);
                    int topHeight = ((Integer) measure.invoke(topBand.get(owner), scope));
                    int bottomHeight = ((Integer) measure.invoke(bottomBand.get(owner), scope));
                    int bodyGap = ((Integer) measure.invoke(gapBand.get(owner), scope));
                    // Band offset is top minus bottom minus gap; for example 120 - 40 - 20 = 60.
                    // The original band draw is never run while collecting, even when frosted
                    // footers are off.
                    FooterFrostedGeometry frost = FooterFrostedGeometry.insetBand(context.height, zoneHeight.getFloat(owner), module.glassDensity(), topHeight - bottomHeight - bodyGap);
                    if (module.footerFrostedConfigured()) drawFrostedEdge(context, scope, context.width, frost);
                } catch (Throwable error) {
                    module.glassError("Cannot draw frosted inset band", error);
                }
                return unit;
            });
            module.glassDeopt(symbols.method("ud", "invoke", Object.class));
        } catch (Throwable error) {
            module.glassError("Scaffold inset band adapter unavailable", error);
        }
    }

    private boolean inSettingsScope(Context context) throws Exception {
        return inLayoutScope(context, settingsLayoutTester);
    }

    /**
     * Walks at most 32 layout ancestors from the context's coordinator and returns true at the
     * first whose chain folds to true with the tester.
     */
    private boolean inLayoutScope(Context context, Object tester) throws Exception {
        Object coordinator = coordinatorLayout.get(context.coordinator);
        for (int depth = 0; depth < 32 && coordinator != null; depth++) {
            Object modifier = layoutModifier.get(coordinator);
            if (Boolean.TRUE.equals(foldModifier.invoke(modifier, false, tester))) return true;
            coordinator = parentLayout.invoke(coordinator);
        }
        return false;
    }

    private boolean isChatBoundaryFade(Context context, boolean insideChatWrapper) throws Exception {
        int role = kind(context);
        // An EXCLUDE node under a bottom scrim tag is always a boundary fade; other cases are left
        // to GlassPolicy.suppressBoundaryFade.
        if (role == GlassPolicy.EXCLUDE && inLayoutScope(context, bottomScrimTester)) return true;
        return GlassPolicy.suppressBoundaryFade(role, insideChatWrapper);
    }

    /**
     * Path fills use ol2.o(sw2, paint), with sw2 field "a" holding the android Path. They are
     * considered on 328 signatures, and otherwise only for MENU and INPUT.
     */
    private void installPanelPathHook(Class<?> draw, Class<?> paint) throws Exception {
        Class<?> platformPath = symbols.type("sw2");
        Field nativePath = field(platformPath, "a");
        Method convex = Path.class.getMethod("isConvex");
        Method pathFill = symbols.method("ol2", "o", platformPath, paint);
        pathFill.setAccessible(true);
        module.glassHook(pathFill, chain -> {
            boolean handled = false;
            try {
                Context context = current.get();
                if (context != null && module.glassConfigured()
                        && (symbols.uses328Signatures() || kind(context) == GlassPolicy.MENU || kind(context) == GlassPolicy.INPUT)) {
                    int role = kind(context);
                    Path shape = (Path) nativePath.get(chain.getArg(0));
                    Paint brush = (Paint) paintNative.get(chain.getArg(1));
                    RectF bounds = new RectF();
                    // Exact bounds (true) measure the path's real extent; these size checks use
                    // them.
                    shape.computeBounds(bounds, true);
                    float density = module.glassDensity();
                    boolean panelCandidate = GlassPolicy.panelPathEligible(role, bounds.width(), bounds.height(), context.width, context.height, density, brush.getColor(), Palette.isDark(base));
                    boolean composerSurface = !panelCandidate && composerContainerFill(context, bounds, brush);
                    boolean shader = symbols.uses328Signatures() && brush.getShader() != null && (composerSurface || GlassPolicy.shaderPanel(role, bounds.width(), bounds.height(), context.width, context.height, density));
                    // Only convex, non-inverse filled paths qualify, so the glass can be clipped
                    // to the same shape passed to drawSurface.
                    if ((panelCandidate || composerSurface) && isSurfaceFill(brush, shader) && !shape.isInverseFillType() && Boolean.TRUE.equals(convex.invoke(shape))) {
                        track(context.node);
                        ensureBackdrop(context);
                        if (ready(context.kind)) {
                            locate(context);
                            handled = drawSurface(context, (Canvas) canvas.get(chain.getThisObject()), bounds, 0, 0, brush.getColor(), false, shape);
                        }
                    }
                }
            } catch (Throwable error) {
                module.glassError("Cannot draw shaped sidebar material", error);
            }
            return handled ? null : chain.proceed();
        });
    }

    /**
     * Accepts a bottom composer container fill on 328 signatures only. The paint must be neutral,
     * or a translucent linear gradient whose opaque color is neutral, with a width of at least 180
     * dp and a height between 1 dp and 220 dp. For density 3 that is at least 540 px wide and 3 to
     * 660 px tall.
     */
    private boolean composerContainerFill(Context context, RectF bounds, Paint paint) throws Exception {
        if (!symbols.uses328Signatures() || !GlassPolicy.composerPaintRole(kind(context)) || !isSurfaceFill(paint, true) || paint.getShader() != null && !(paint.getShader() instanceof LinearGradient)) return false;
        boolean neutral = GlassPolicy.neutralBacking(paint.getColor());
        if (!neutral && (paint.getAlpha() == 0 || paint.getShader() == null || !GlassPolicy.neutralBacking(paint.getColor() | 0xff000000))) return false;
        float density = module.glassDensity();
        if (bounds.width() < 180 * density || bounds.height() < density || bounds.height() > 220 * density) return false;
        ensureBackdrop(context);
        if (!ready(context.kind)) return false;
        locate(context);
        // The fill must lie in the bottom panel region of the backdrop, tested in backdrop
        // coordinates after locate().
        if (!GlassPolicy.bottomPanel(context.x + bounds.left, context.y + bounds.top, context.x + bounds.right, context.y + bounds.bottom, width, height, density)) return false;
        // composerContainer is null until searched and "" when the search found no tag, so each
        // Context walks its ancestors at most once.
        if (context.composerContainer == null) {
            context.composerContainer = "";
            Object coordinator = coordinatorLayout.get(context.coordinator);
            for (int depth = 0; depth < 32 && coordinator != null; depth++) {
                Object modifier = layoutModifier.get(coordinator);
                String tag = (String) foldModifier.invoke(modifier, "", composerContainerTester);
                if (!tag.isEmpty()) {
                    context.composerContainer = tag;
                    break;
                }
                coordinator = parentLayout.invoke(coordinator);
            }
        }
        // A neutral fill needs any composer container tag, a gradient fill one that passes
        // tabBackingTag.
        return !context.composerContainer.isEmpty() && (neutral || GlassPolicy.tabBackingTag(context.composerContainer));
    }

    /**
     * A surface fill is a FILL-style paint with no color filter, with a shader only when the
     * caller allows it, and either no xfermode or a SRC_OVER blend mode. A null blend mode is not
     * an Enum and fails.
     */
    private boolean isSurfaceFill(Paint paint, boolean shader) throws Exception {
        if (paint.getStyle() != Paint.Style.FILL) return false;
        if (!shader && paint.getShader() != null) return false;
        if (paint.getColorFilter() != null) return false;
        if (paint.getXfermode() == null) return true;
        Object mode = paintBlendMode.invoke(paint);
        return mode instanceof Enum && ((Enum<?>) mode).name().equals("SRC_OVER");
    }

    private static Field field(Class<?> target, String name) throws Exception {
        Field result = target.getDeclaredField(name);
        result.setAccessible(true);
        return result;
    }

    // Identity semantics for java.lang.Object methods called on the proxies.
    private static Object objectMethod(Object proxy, Method method, Object[] values) {
        if (method.getName().equals("equals")) return proxy == values[0];
        if (method.getName().equals("hashCode")) return System.identityHashCode(proxy);
        return "ChatGPTFlowGlass";
    }

    // Compose packs two floats into a long; the first one sits in the upper 32 bits.
    private static float hi(long value) {
        return Float.intBitsToFloat((int) (value >>> 32));
    }

    /**
     * Lower 32 bits; for a size packed from 1080f and 200f, hi gives 1080 and lo gives 200.
     */
    private static float lo(long value) {
        return Float.intBitsToFloat((int) value);
    }

    /**
     * Draw scope, then params, then canvas wrapper, then the android Canvas held in the wrapper's
     * field "a".
     */
    private Canvas canvas(Object scope) throws Exception {
        Object fragmentParams = drawParams.get(drawScope.get(scope));
        Object platform = paramsCanvas.get(fragmentParams);
        return (Canvas) canvas.get(platform);
    }

    /**
     * Role lookup first checks the Context, then the per-layout-node cache, and only then walks
     * the tree.
     */
    private int kind(Context value) throws Exception {
        if (value.kind >= 0) return value.kind;
        Object node = coordinatorLayout.get(value.coordinator);
        Integer cached = kinds.get(node);
        if (cached != null) {
            value.kind = cached;
            return cached;
        }
        int result = GlassPolicy.NONE;
        int depth = 0;
        Object current = node;
        // Up to 14 ancestors are folded with the kind tester; EXCLUDE ends the walk at once,
        // other roles merge through GlassPolicy.inherit, and the node itself is flagged to
        // ancestorRole.
        while (depth < 14 && current != null) {
            int local = GlassPolicy.ancestorRole((Integer) foldModifier.invoke(layoutModifier.get(current), 0, kindTester), current == node);
            if (local == GlassPolicy.EXCLUDE) {
                result = local;
                break;
            }
            result = GlassPolicy.inherit(result, local);
            current = parentLayout.invoke(current);
            depth++;
        }
        // A node with no role under a popup view gets MENU.
        if (result == GlassPolicy.NONE && popupOwner(node)) result = GlassPolicy.MENU;
        kinds.put(node, result);
        value.kind = result;
        return result;
    }

    private float[] screenPosition(Object coordinator) throws Exception {
        // The view's screen location is added to the coordinator's packed offset, giving screen
        // pixels.
        long packed = (Long) worldPosition.invoke(coordinator, 0L);
        Object view = layoutView.get(coordinatorLayout.get(coordinator));
        int[] location = new int[]{0, 0};
        if (view instanceof View) ((View) view).getLocationOnScreen(location);
        return new float[]{location[0] + hi(packed), location[1] + lo(packed)};
    }

    private void locate(Context context) throws Exception {
        float[] origin = screenPosition(context.coordinator);
        // Subtracting the backdrop origin gives coordinates relative to the backdrop, the space
        // the renderers sample in.
        context.x = origin[0] - left;
        context.y = origin[1] - top;
    }

    private boolean popupOwner(Object node) throws Exception {
        Object view = layoutView.get(node);
        if (!(view instanceof View)) return false;
        View candidate = (View) view;
        // Climbs up to 14 views and matches popup or dialog container class names, or the content
        // view of a popup this class is already tracking.
        for (int depth = 0; depth < 14 && candidate != null; depth++) {
            String name = candidate.getClass().getName().toLowerCase(Locale.ROOT);
            if (name.contains("popuplayout") || name.contains("popupdecorview") || name.contains("dialoglayout")) return true;
            for (NativePopup popup : popups.values()) if (popup.content.get() == candidate) return true;
            ViewParent parent = candidate.getParent();
            candidate = parent instanceof View ? (View) parent : null;
        }
        return false;
    }

    private boolean alreadyInjected(Context context, RectF bounds) {
        Context ancestor = context.previous;
        while (ancestor != null) {
            RectF previous = ancestor.injected;
            // A 2 px tolerance absorbs rounding. An ancestor rect at 100,200 sized 300x80 matches
            // a child at x=90 with bounds.left=10 and the same size.
            if (previous != null && Math.abs(previous.left - context.x - bounds.left) < 2 && Math.abs(previous.top - context.y - bounds.top) < 2 && Math.abs(previous.width() - bounds.width()) < 2 && Math.abs(previous.height() - bounds.height()) < 2) return true;
            ancestor = ancestor.previous;
        }
        return false;
    }

    private boolean drawSurface(Context context, Canvas canvas, RectF bounds, float radiusX, float radiusY, int color, boolean border) throws Exception {
        return drawSurface(context, canvas, bounds, radiusX, radiusY, color, border, null);
    }

    /**
     * Replaces the fill with glass clipped to the path when one is given. A border is drawn when
     * requested or when GlassPolicy.selected marks the fill as a selected item; the boolean result
     * tells the caller whether to skip the original.
     */
    private boolean drawSurface(Context context, Canvas canvas, RectF bounds, float radiusX, float radiusY, int color, boolean border, Path path) throws Exception {
        float density = module.glassDensity();
        return material.draw(canvas, bounds, radiusX, radiusY, context.x, context.y, backdrop, width, height, base, color, module.glassSpeed(), module.glassStrength(), time, density, module.glassBlur(), module.glassTint(), border || GlassPolicy.selected(context.kind, bounds.width(), bounds.height(), density, color, Palette.isDark(base)), path);
    }

    /**
     * Ready once a backdrop with positive size exists and glass is configured.
     */
    private boolean ready(int role) {
        return backdrop != null && width > 0 && height > 0 && module.glassConfigured();
    }

    /**
     * Creates a backdrop only when none exists yet, sized and placed from the node's owning view.
     * A view not yet laid out leaves it unset, so the next call tries again.
     */
    private void ensureBackdrop(Context context) throws Exception {
        if (backdrop != null && width > 0 && height > 0) return;
        Object view = layoutView.get(coordinatorLayout.get(context.coordinator));
        if (!(view instanceof View)) return;
        View root = (View) view;
        if (root.getWidth() <= 0 || root.getHeight() <= 0) return;
        int[] location = new int[]{0, 0};
        root.getLocationOnScreen(location);
        backdrop = new FlowRenderer();
        backdrop.setTheme(module.backgroundTheme());
        width = root.getWidth();
        height = root.getHeight();
        left = location[0];
        top = location[1];
        time = SystemClock.uptimeMillis();
        module.glassWake();
    }

    /**
     * Wakes the module only when the node is new, so repeated tracking of a known node costs just
     * the scan.
     */
    private void track(Object node) {
        if (node == null) return;
        for (WeakReference<Object> value : nodes) if (value.get() == node) return;
        nodes.add(new WeakReference<>(node));
        module.glassWake();
    }

    /**
     * Backdrop state supplied by the module replaces any backdrop built locally; if the node
     * cannot be located, the previous left and top are kept.
     */
    void backdrop(FlowRenderer value, float width, float height, int base, Object drawNode, long now) {
        backdrop = value;
        this.width = width;
        this.height = height;
        this.base = base;
        time = now;
        try {
            float[] location = screenPosition(layoutCoordinates.invoke(null, drawNode, 4));
            left = location[0];
            top = location[1];
        } catch (Throwable error) {
            module.glassError("Cannot locate glass backdrop", error);
        }
    }

    void invalidateAll() {
        for (Iterator<WeakReference<Object>> iterator = nodes.iterator(); iterator.hasNext(); ) {
            Object node = iterator.next().get();
            // Cleared or detached nodes are removed during iteration, and a node whose redraw
            // request throws is also dropped.
            if (node == null || !module.glassNodeAttached(node)) {
                iterator.remove();
                continue;
            }
            try {
                requestDraw.invoke(null, node);
            } catch (Throwable error) {
                iterator.remove();
            }
        }
    }

    boolean hasHomeSurface() {
        if (!symbols.uses328Signatures()) return false;
        // The answer is cached per timestamp, so frame() recomputes it at most once per frame,
        // while changed() and destroyed() invalidate it.
        if (homeSurfacesTime == time) return homeSurfacesPresent;
        homeSurfacesTime = time;
        homeSurfacesPresent = false;
        try {
            for (WeakReference<Object> reference : nodes) {
                Object node = reference.get();
                if (node == null || !module.glassNodeAttached(node)) continue;
                Object coordinator = layoutCoordinates.invoke(null, node, 4);
                Object current = coordinatorLayout.get(coordinator);
                for (int depth = 0; depth < 32 && current != null; depth++) {
                    Object modifier = layoutModifier.get(current);
                    // True when any tracked attached node has an ancestor tagged as chat root; an
                    // exception is logged and leaves the cached answer false.
                    if (Boolean.TRUE.equals(foldModifier.invoke(modifier, false, chatLayoutTester))) {
                        homeSurfacesPresent = true;
                        return true;
                    }
                    current = parentLayout.invoke(current);
                }
            }
        } catch (Throwable error) {
            module.glassError("Cannot inspect home input scene", error);
        }
        return false;
    }

    boolean hasActiveSurfaces() {
        // Active means a backdrop exists and either a tracked popup is showing or a tracked node
        // is still attached.
        if (backdrop == null) return false;
        for (NativePopup popup : popups.values()) {
            PopupWindow window = popup.window.get();
            if (window != null && window.isShowing()) return true;
        }
        for (WeakReference<Object> reference : nodes) if (module.glassNodeAttached(reference.get())) return true;
        return false;
    }

    /**
     * Called once per animation step: roles are recomputed and every tracked node and popup
     * material is asked to redraw at the new time.
     */
    void frame(long now) {
        time = now;
        kinds.clear();
        invalidateAll();
        for (NativePopup popup : popups.values()) if (popup.material != null) popup.material.invalidateSelf();
    }

    /**
     * After a theme or setting change the backdrop theme is refreshed, caches are dropped and
     * popups are reapplied, which restores them if glass was turned off.
     */
    void changed() {
        if (backdrop != null) backdrop.setTheme(module.backgroundTheme());
        homeSurfacesTime = Long.MIN_VALUE;
        kinds.clear();
        invalidateAll();
        for (NativePopup popup : popups.values()) applyPopup(popup);
    }

    /**
     * Coming back to the foreground also discards frosted renderers and resets popup materials
     * before running the normal change path.
     */
    void foreground() {
        kinds.clear();
        footerMaterials.clear();
        for (NativePopup popup : popups.values()) if (popup.material != null) popup.material.reset();
        changed();
    }

    /**
     * Restores every popup to its own background before forgetting it, and drops the backdrop so
     * ensureBackdrop or backdrop() must supply a new one.
     */
    void destroyed() {
        homeSurfacesTime = Long.MIN_VALUE;
        homeSurfacesPresent = false;
        navigationGradients.clear();
        conversationGradients.clear();
        topGradients.clear();
        settingsGradients.clear();
        leadingGradients.clear();
        footerMaterials.clear();
        for (NativePopup popup : popups.values()) restorePopup(popup);
        popups.clear();
        kinds.clear();
        nodes.clear();
        backdrop = null;
        height = 0;
        width = 0;
    }

    float density() {
        return module.glassDensity();
    }

    boolean menuReady() {
        return ready(GlassPolicy.MENU);
    }

    void popupError(Throwable error) {
        module.glassError("Cannot draw native popup material", error);
    }

    /**
     * Popups use a 16 dp corner radius, for example 44 px at density 2.75, and are placed through
     * the content view's screen location relative to the backdrop.
     */
    boolean drawPopup(GlassRenderer renderer, View view, Canvas canvas, RectF bounds) throws Exception {
        int[] location = new int[]{0, 0};
        view.getLocationOnScreen(location);
        float radius = module.glassDensity() * 16;
        return renderer.draw(canvas, bounds, radius, radius, location[0] - left, location[1] - top, backdrop, width, height, base, Palette.isDark(base) ? -14342864 : -1, module.glassSpeed(), module.glassStrength(), time, module.glassDensity(), module.glassBlur(), module.glassTint(), false);
    }

    private void installPopupHooks() {
        // Every showAtLocation and showAsDropDown overload is wrapped. The glass background is
        // applied before the popup is shown, so the first frame already uses it.
        for (Method method : PopupWindow.class.getDeclaredMethods()) {
            if (!method.getName().equals("showAtLocation") && !method.getName().equals("showAsDropDown")) continue;
            method.setAccessible(true);
            module.glassHook(method, chain -> {
                try {
                    PopupWindow popup = (PopupWindow) chain.getThisObject();
                    if (popup.getContentView() != null) {
                        NativePopup value = popups.get(popup);
                        // A new NativePopup is made when the popup's content view changed, so
                        // background and padding are saved from the current content.
                        if (value == null || value.content.get() != popup.getContentView()) {
                            value = new NativePopup(popup);
                            popups.put(popup, value);
                        }
                        applyPopup(value);
                    }
                } catch (Throwable error) {
                    popupError(error);
                }
                Object result = chain.proceed();
                module.glassWake();
                return result;
            });
        }
        try {
            Method dismiss = PopupWindow.class.getDeclaredMethod("dismiss");
            module.glassHook(dismiss, chain -> {
                // Dismissal runs first, then the original backgrounds are restored.
                Object result = chain.proceed();
                NativePopup popup = popups.get(chain.getThisObject());
                if (popup != null) restorePopup(popup);
                return result;
            });
        } catch (NoSuchMethodException error) {
            module.glassError("Cannot observe popup dismissal", error);
        }
    }

    private void applyPopup(NativePopup value) {
        PopupWindow popup = value.window.get();
        View content = value.content.get();
        if (popup == null || content == null) return;
        // With glass off, a popup that was altered is put back as it was.
        if (!module.glassConfigured()) {
            restorePopup(value);
            return;
        }
        Drawable background = content.getBackground();
        // An opaque-enough root color (alpha above 32) is saved and swapped for a transparent
        // marker so the glass shows through; padding is saved and applied again afterwards.
        if (!value.rootCleared && background instanceof ColorDrawable && (((ColorDrawable) background).getColor() >>> 24) > 32) {
            value.rootOriginal = background;
            value.left = content.getPaddingLeft();
            value.top = content.getPaddingTop();
            value.right = content.getPaddingRight();
            value.bottom = content.getPaddingBottom();
            value.clearMarker = new ColorDrawable(0);
            content.setBackground(value.clearMarker);
            content.setPadding(value.left, value.top, value.right, value.bottom);
            value.rootCleared = true;
        }
        // The material is created once per popup and keeps the root's original drawable as its
        // fallback.
        if (value.material == null) value.material = new PopupGlassDrawable(this, content, value.original);
        value.material.rootFallback(value.rootOriginal);
        if (!value.applied) {
            popup.setBackgroundDrawable(value.material);
            value.applied = true;
        }
        value.material.invalidateSelf();
    }

    private void restorePopup(NativePopup value) {
        PopupWindow popup = value.window.get();
        if (popup != null && value.applied) {
            popup.setBackgroundDrawable(value.original);
            value.applied = false;
        }
        View content = value.content.get();
        // The root background is restored only if it is still this class's marker, so a background
        // set by the app afterwards is left in place.
        if (value.rootCleared && content != null && content.getBackground() == value.clearMarker) {
            content.setBackground(value.rootOriginal);
            content.setPadding(value.left, value.top, value.right, value.bottom);
        }
        value.rootCleared = false;
        if (value.material != null) value.material.invalidateSelf();
    }

    /**
     * Per-popup state. original is the window background captured on first show; rootOriginal and
     * the padding fields let restorePopup undo the root swap.
     */
    private static final class NativePopup {
        final WeakReference<PopupWindow> window;
        final WeakReference<View> content;
        final Drawable original;
        PopupGlassDrawable material;
        Drawable rootOriginal;
        Drawable clearMarker;
        boolean applied, rootCleared;
        int left, top, right, bottom;

        NativePopup(PopupWindow popup) {
            window = new WeakReference<>(popup);
            content = new WeakReference<>(popup.getContentView());
            original = popup.getBackground();
        }
    }

    /**
     * One draw-scope frame. previous links to the enclosing frame, kind -1 means not yet computed,
     * injected is the glass rect this frame painted in backdrop coordinates, and x and y are set
     * by locate().
     */
    private static final class Context {
        Context previous;
        Object node;
        Object coordinator;
        RectF injected;
        int kind = -1;
        float width, height, x, y;
        String composerContainer;
    }
}
