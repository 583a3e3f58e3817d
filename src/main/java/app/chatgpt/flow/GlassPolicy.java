/*
 * Classifies view tag names into integer glass roles and decides, from a role, its measured size,
 * the containing size, density and fill color, whether a surface gets the glass treatment. kind
 * maps a name to one role, with earlier checks taking precedence. combine and inherit merge roles
 * coming from several sources or from a parent. eligible, panelPathEligible and shaderPanel gate
 * drawing on density-scaled bounds and on the fill's alpha and channels. No state is held, so
 * every method is a pure function of its arguments.
 */
package app.chatgpt.flow;

public final class GlassPolicy {
    /**
     * Role codes returned by kind and read by every other method here; their numeric order carries
     * no priority, which combine defines on its own.
     */
    public static final int NONE = 0, BUTTON = 1, SWITCH = 2, INPUT = 3, VOICE = 4, MENU = 5,
            EXCLUDE = 6, SELECTED_TAB = 7, PLAIN_BUTTON = 8, NAVIGATION_HOST = 9,
            NAVIGATION_BAR = 10, COMPOSER_BACKING = 11;

    private GlassPolicy() {
    }

    /**
     * The order of checks decides ties: "ComposerVoiceButton" matches composerButton and returns
     * PLAIN_BUTTON before the VOICE test is reached, and the Composer button names in the final
     * list likewise never yield BUTTON. Null and unknown names return NONE.
     */
    public static int kind(String name) {
        if (name == null) return NONE;
        if (name.equals("FlowModeSelectionIndicator")) return SELECTED_TAB;
        if (name.equals("MainTabBarHost") || name.equals("ComposerInputPanelHost")) {
            return NAVIGATION_HOST;
        }
        if (name.equals("MainTabBar")) return NAVIGATION_BAR;
        if (name.equals("FlowComposerOuterSurface")
                || name.equals("ConversationBottomArea")) {
            return COMPOSER_BACKING;
        }
        if (composerButton(name)) return PLAIN_BUTTON;
        // These are substring tests, so any longer name containing one of these fragments is
        // excluded unless an exact match above already claimed it.
        if (name.contains("Scrim") || name.contains("CursorHandle")
                || name.contains("SelectionHandle")) {
            return EXCLUDE;
        }
        // menuTag runs before the VOICE, SWITCH and BUTTON tests, so "SidebarMenuIcon" and
        // "SidebarLogoButton" become MENU through the "Sidebar" prefix rather than BUTTON.
        if (menuTag(name)) return MENU;
        if (name.equals("ComposerVoiceButton") || name.equals("ConversationTopBarVoiceButton")) {
            return VOICE;
        }
        if (name.equals("WorkModeToggle") || name.equals("SegmentedPillTabRow")
                || name.equals("TopBarPill")) {
            return SWITCH;
        }
        if (name.equals("MultilineComposerLayout")
                || name.equals("MultilineComposerLayoutContent")
                || name.equals("MultilineComposerLayoutContentImpl")
                || name.equals("ComposerInputHost")
                || name.equals("ComposerInputPanel")
                || name.equals("ComposerInputHostContent")
                || name.equals("ComposerLayout")
                || name.equals("ConversationComposer")
                || name.equals("ChatComposer")
                || name.equals("MultilineComposerTextFieldContent")
                || name.equals("MultilineComposerTextFieldContentImpl")) {
            return INPUT;
        }
        return name.equals("ConversationTopBar") || name.equals("ConversationTopBarIconButton")
                || name.equals("ConversationTopBarNewChatButton")
                || name.equals("MainScreenTopBar") || name.equals("TabTopBar")
                || name.equals("TopBarNavButton") || name.equals("TopBarButton")
                || name.equals("NewChatButton") || name.equals("SidebarMenuIcon")
                || name.equals("SidebarLogoButton") || name.equals("ComposerIconButton")
                || name.equals("ComposerAttachButton")
                || name.equals("ComposerAttachmentsButton")
                || name.equals("ComposerAttachmentsButtonImpl")
                || name.equals("ComposerDictationButton")
                || name.equals("ComposerActionButton") ? BUTTON : NONE;
    }

    /**
     * Renames the scaffold tag to the composer outer-surface tag only when both dark and
     * conversation are set, so kind then reports COMPOSER_BACKING for it; any other input, null
     * included, is returned unchanged.
     */
    public static String composerTag(String name, boolean dark, boolean conversation) {
        return conversation && dark && "ConversationScreenContentScaffold".equals(name)
                ? "FlowComposerOuterSurface" : name;
    }

    /**
     * Priority merge: EXCLUDE beats PLAIN_BUTTON, then SELECTED_TAB, MENU, VOICE, SWITCH and
     * BUTTON. Among the other roles the first argument wins unless it is NONE, so combine(INPUT,
     * COMPOSER_BACKING) is INPUT and combine(NONE, INPUT) is INPUT.
     */
    public static int combine(int first, int second) {
        if (first == EXCLUDE || second == EXCLUDE) return EXCLUDE;
        if (first == PLAIN_BUTTON || second == PLAIN_BUTTON) return PLAIN_BUTTON;
        if (first == SELECTED_TAB || second == SELECTED_TAB) return SELECTED_TAB;
        if (first == MENU || second == MENU) return MENU;
        if (first == VOICE || second == VOICE) return VOICE;
        if (first == SWITCH || second == SWITCH) return SWITCH;
        if (first == BUTTON || second == BUTTON) return BUTTON;
        return first == NONE ? second : first;
    }

    /**
     * name must be non-null; kind guarantees this before calling. It mixes exact names, a prefix,
     * substrings and suffixes, so any name ending in "Menu" counts.
     */
    public static boolean menuTag(String name) {
        return name.startsWith("Sidebar") || name.equals("ConversationSidebar")
                || name.equals("ConversationSidebarContent")
                || name.equals("FlowSidebarMaterialSurface")
                || name.equals("SidebarContentLayer")
                || name.equals("SidebarContentWithEffects")
                || name.contains("PopupMenu") || name.contains("ContextMenu")
                || name.contains("Dropdown") || name.contains("Popover")
                || name.contains("BottomSheet") || name.endsWith("Menu")
                || name.endsWith("MenuContent") || name.endsWith("MenuContainer")
                || name.endsWith("SettingsScreen") || name.endsWith("SettingsContent");
    }

    /**
     * Null-safe; accepts the exact name "YouScreen" or any tag containing "Settings".
     */
    public static boolean settingsTag(String tag) {
        return tag != null && (tag.equals("YouScreen") || tag.contains("Settings"));
    }

    /**
     * True only for SELECTED_TAB whose size lies within a fixed density-scaled range. At density 3
     * that is 144 to 660 px wide and 84 to 192 px tall.
     */
    public static boolean selected(int kind, float w, float h, float density, int fill,
                                   boolean dark) {
        return kind == SELECTED_TAB && w >= 48f * density && w <= 220f * density
                && h >= 28f * density && h <= 64f * density;
    }

    /**
     * Each comparison calls equals on the literal, so a null tag simply returns false.
     */
    public static boolean inject(String tag) {
        return "FlowSidebarMaterialSurface".equals(tag)
                || "MainTabBar".equals(tag)
                || "ConversationBottomArea".equals(tag);
    }

    public static boolean chatRootTag(String tag) {
        return "ConversationScreenContentScaffold".equals(tag)
                || "NovaConversationHomeFeedContent".equals(tag)
                || "ConversationHomeFeedContent".equals(tag)
                || "NovaHomeKeyboardTransition".equals(tag);
    }

    public static boolean bottomScrimTag(String tag) {
        return "OrbitNavigationBarScrim".equals(tag)
                || "DotsNavigationBarScrim".equals(tag);
    }

    /**
     * Because && binds tighter than ||, style 1 accepts only "DotsHeader", style 2 accepts
     * "SimpleDotConversation" or any tabBackingTag name, and every other style returns false.
     */
    public static boolean tabEdgeTag(String tag, int style) {
        return style == 1 && "DotsHeader".equals(tag)
                || style == 2 && ("SimpleDotConversation".equals(tag) || tabBackingTag(tag));
    }

    static boolean tabBackingTag(String tag) {
        return "FlowDotComposerBacking".equals(tag)
                || "FlowToolsSearchBacking".equals(tag)
                || "DirectorySearchEntry".equals(tag);
    }

    /**
     * INPUT returns true whether or not conversation is set. Other roles return true only when
     * conversation is set, and MENU, EXCLUDE and PLAIN_BUTTON always return false; for example,
     * BUTTON outside a conversation returns false.
     */
    public static boolean suppressBoundaryFade(int kind, boolean conversation) {
        return kind != MENU && kind != EXCLUDE && kind != PLAIN_BUTTON
                && (kind == INPUT || conversation);
    }

    /**
     * EXCLUDE on either side wins. Otherwise a NONE child takes its parent's role and any other
     * child keeps its own.
     */
    public static int inherit(int kind, int parent) {
        if (kind == EXCLUDE || parent == EXCLUDE) return EXCLUDE;
        return kind == NONE ? parent : kind;
    }

    /**
     * Accepts x from 180 to 680 dp and y from 240 to 1600 dp; a non-positive density rejects
     * everything.
     */
    public static boolean sidebarSurface(float x, float y, float density) {
        return density > 0f && x >= 180f * density && y >= 240f * density
                && x <= 680f * density && y <= 1600f * density;
    }

    /**
     * The names that kind maps to PLAIN_BUTTON. combine ranks that role just below EXCLUDE, and
     * eligible always rejects it.
     */
    public static boolean composerButton(String name) {
        return "ComposerAttachButton".equals(name)
                || "ComposerAttachmentsButton".equals(name)
                || "ComposerAttachmentsButtonImpl".equals(name)
                || "ComposerIconButton".equals(name)
                || "ComposerDictationButton".equals(name)
                || "ComposerActionButton".equals(name)
                || "ComposerVoiceButton".equals(name);
    }

    /**
     * Applies the same INPUT and MENU panel-size thresholds that eligible uses to accept opaque
     * panels early, and then still requires full eligibility. At density 2, INPUT needs at least
     * 280x88 px, and MENU needs at least 280x72 or 240x144 px.
     */
    public static boolean panelPathEligible(int kind, float w, float h,
                                            float rootW, float rootH, float density,
                                            int fill, boolean dark) {
        boolean panel = (kind == INPUT && w >= 140f * density && h >= 44f * density)
                || (kind == MENU && ((w >= 140f * density && h >= 36f * density)
                || (w >= 120f * density && h >= 72f * density)));
        return panel && eligible(kind, w, h, rootW, rootH, density, fill, dark);
    }

    /**
     * Navigation-host, navigation-bar and composer-backing roles are kept only inside a
     * conversation and otherwise drop to NONE; all other roles pass through unchanged.
     */
    public static int ancestorRole(int kind, boolean conversation) {
        return (kind == NAVIGATION_HOST || kind == NAVIGATION_BAR
                || kind == COMPOSER_BACKING) && !conversation ? NONE : kind;
    }

    public static boolean composerContainerTag(String tag) {
        return "ConversationBottomArea".equals(tag) || "Composer".equals(tag)
                || "ComposerLayout".equals(tag)
                || "ComposerInputPanelHost".equals(tag)
                || "FlowComposerOuterSurface".equals(tag) || tabBackingTag(tag);
    }

    public static boolean composerPaintRole(int kind) {
        return kind == NONE || kind == INPUT || kind == COMPOSER_BACKING
                || kind == NAVIGATION_HOST;
    }

    /**
     * Decodes ARGB and requires alpha of at least 160, a channel spread of at most 24, and either
     * all channels at most 96 or all at least 192. For example, 0xFF202428 gives high 40, low 32,
     * spread 8, so it returns true; 0xFF808080 has spread 0, but 128 falls between the two bands,
     * so it returns false.
     */
    public static boolean neutralBacking(int fill) {
        int r = (fill >>> 16) & 255;
        int g = (fill >>> 8) & 255;
        int b = fill & 255;
        int high = Math.max(r, Math.max(g, b));
        int low = Math.min(r, Math.min(g, b));
        return ((fill >>> 24) >= 160) && high - low <= 24
                && (high <= 96 || low >= 192);
    }

    /**
     * Rejects any non-finite input or a non-positive density. It then wants a strip 90% to 108% of
     * screen width with 8 dp side slack, between 1 and 220 dp tall, whose top lies within 260 dp
     * of the screen bottom and whose bottom overshoots it by at most 24 dp. On a 1080x2400 screen
     * at density 2, that means t of at least 1880 and b of at most 2448.
     */
    public static boolean bottomPanel(float l, float t, float r, float b, float screenW,
                                      float screenH, float density) {
        if (density <= 0f || !Float.isFinite(l) || !Float.isFinite(t)
                || !Float.isFinite(r) || !Float.isFinite(b)
                || !Float.isFinite(screenW) || !Float.isFinite(screenH)) return false;
        float w = r - l, h = b - t;
        return screenW >= 180f * density && screenH > 0f && w >= .9f * screenW
                && w <= 1.08f * screenW && h >= density && h <= 220f * density
                && l >= -8f * density && r <= screenW + 8f * density
                && t >= screenH - 260f * density && b <= screenH + 24f * density;
    }

    /**
     * eligible passes the surface size as w and h and the container size as rootW and rootH.
     * Width must be 180 to 680 dp and at least 90% of the root. Height must be 1 to 600 dp and
     * either at least 90% of the root or a thin strip of at most 24 dp.
     */
    public static boolean composerBacking(float w, float h, float rootW,
                                          float rootH, float density) {
        return density > 0f && Float.isFinite(w) && Float.isFinite(h)
                && w >= 180f * density && w <= 680f * density
                && h >= density && h <= 600f * density
                && w >= .9f * rootW
                && (h >= .9f * rootH || h <= 24f * density);
    }

    /**
     * Like composerBacking but capped at 180 dp tall, and always requiring 90% of root height with
     * no thin-strip exception.
     */
    public static boolean navigationBarSurface(float w, float h, float rootW,
                                               float rootH, float density) {
        return density > 0f && Float.isFinite(w) && Float.isFinite(h)
                && w >= 180f * density && w <= 680f * density
                && h >= density && h <= 180f * density
                && w >= .9f * rootW
                && h >= .9f * rootH;
    }

    /**
     * INPUT must be 140 to 680 dp wide, 44 to 1200 dp tall and at least 90% of the root in both
     * directions; roles other than the three handled here return false.
     */
    public static boolean shaderPanel(int role, float w, float h,
                                      float rootW, float rootH, float density) {
        if (role == COMPOSER_BACKING) return composerBacking(w, h, rootW, rootH, density);
        if (role == NAVIGATION_BAR) return navigationBarSurface(w, h, rootW, rootH, density);
        return role == INPUT && density > 0f && w >= 140f * density
                && h >= 44f * density && w <= 680f * density
                && h <= 1200f * density && w >= .9f * rootW
                && h >= .9f * rootH;
    }

    /**
     * Like composerBacking but allowing heights up to 1600 dp, and also demanding a fill alpha of
     * at least 160.
     */
    public static boolean navigationSurface(float w, float h, float rootW,
                                            float rootH, float density, int fill) {
        return density > 0f && Float.isFinite(w) && Float.isFinite(h)
                && w >= 180f * density && h >= density
                && w <= 680f * density && h <= 1600f * density
                && w >= .9f * rootW
                && (h >= .9f * rootH || h <= 24f * density)
                && (fill >>> 24) >= 160;
    }

    /**
     * The three container roles delegate to their geometry checks with alpha floors of 160, 20 and
     * 160. Every other role must be finite, at least 28 dp on each side, and no taller than 1500
     * dp for MENU, 1200 dp for INPUT or 240 dp otherwise.
     */
    public static boolean eligible(int kind, float w, float h,
                                   float rootW, float rootH, float density,
                                   int fill, boolean dark) {
        if (kind == COMPOSER_BACKING) return composerBacking(w, h, rootW, rootH, density)
                && (fill >>> 24) >= 160;
        if (kind == NAVIGATION_BAR) return navigationBarSurface(w, h, rootW, rootH, density)
                && (fill >>> 24) >= 20;
        if (kind == NAVIGATION_HOST) return navigationSurface(w, h, rootW, rootH, density, fill);
        if (kind == NONE || kind == EXCLUDE || kind == PLAIN_BUTTON
                || density <= 0f || !Float.isFinite(w) || !Float.isFinite(h)
                || w < 28f * density || h < 28f * density
                || h > (kind == MENU ? 1500 : kind == INPUT ? 1200 : 240) * density) return false;
        // The surface must cover at least 68% of the container width (25% for SWITCH) and 60% of
        // its height. A 300 px container therefore needs w of at least 204 px, or 75 px for
        // SWITCH.
        if (w < rootW * (kind == SWITCH ? .25f : .68f) || h < rootH * .6f) return false;
        if (kind == MENU && w > 680f * density) return false;
        // Roles other than INPUT and MENU must stay control-sized, at most 280x88 dp; at density 3
        // that is 840x264 px.
        if (kind != INPUT && kind != MENU && (w > 280f * density || h > 88f * density)) {
            return false;
        }
        int alpha = fill >>> 24;
        int red = (fill >>> 16) & 255, green = (fill >>> 8) & 255, blue = fill & 255;
        if (alpha < 20) return false;
        if (kind == MENU && alpha < 160) return false;
        // Opaque selected tabs and opaque panels of panel size are accepted before any color test.
        if (kind == SELECTED_TAB && alpha >= 160) return true;
        if (((kind == INPUT && w >= 140f * density && h >= 44f * density)
                || (kind == MENU && ((w >= 140f * density && h >= 36f * density)
                || (w >= 120f * density && h >= 72f * density)))) && alpha >= 160) return true;
        // Light mode rejects near-black fills, where every channel is below 65, and dark mode
        // rejects near-white fills, where every channel is above 220. For example, dark with
        // 0xFFF0F0F0 returns false, and light with 0xFF303030 returns false.
        if (!dark && red < 65 && green < 65 && blue < 65) return false;
        return !dark || red <= 220 || green <= 220 || blue <= 220;
    }
}
