/*
 * GlassPolicy's rules, one family per test, with the boundary cases that its comments state.
 */
package app.chatgpt.flow;

import static app.chatgpt.flow.GlassPolicy.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Plain JUnit with no Robolectric runner: every GlassPolicy check here takes numbers, colours and
 * tags only. Each assertion pins a boundary, so a changed threshold fails the pair that brackets
 * it.
 */
public class GlassPolicyTest {
    @Test
    public void kindTakesTheFirstMatchingRule() {
        // Pins which rule wins between overlapping names: ComposerInputPanelHost is
        // NAVIGATION_HOST, not INPUT, and ConversationTopBarVoiceButton is VOICE while
        // ComposerVoiceButton is PLAIN_BUTTON. Null and unknown tags give NONE.
        assertEquals(NONE, kind(null));
        assertEquals(NONE, kind("SomethingElse"));
        assertEquals(SELECTED_TAB, kind("FlowModeSelectionIndicator"));
        assertEquals(NAVIGATION_HOST, kind("ComposerInputPanelHost"));
        assertEquals(NAVIGATION_BAR, kind("MainTabBar"));
        assertEquals(COMPOSER_BACKING, kind("ConversationBottomArea"));
        assertEquals(PLAIN_BUTTON, kind("ComposerVoiceButton"));
        assertEquals(PLAIN_BUTTON, kind("ComposerAttachButton"));
        assertEquals(EXCLUDE, kind("NavigationScrimLayer"));
        assertEquals(EXCLUDE, kind("TextSelectionHandle"));
        assertEquals(MENU, kind("SidebarMenuIcon"));
        assertEquals(MENU, kind("SidebarLogoButton"));
        assertEquals(MENU, kind("ModelPickerMenu"));
        assertEquals(VOICE, kind("ConversationTopBarVoiceButton"));
        assertEquals(SWITCH, kind("TopBarPill"));
        assertEquals(INPUT, kind("ComposerInputPanel"));
        assertEquals(BUTTON, kind("NewChatButton"));
    }

    @Test
    public void rolesMergeByPriorityAndFromParents() {
        // Together these pairs fix the order EXCLUDE, PLAIN_BUTTON, SELECTED_TAB, MENU, VOICE,
        // SWITCH, BUTTON, INPUT, COMPOSER_BACKING, with NONE losing to any role.
        assertEquals(EXCLUDE, combine(PLAIN_BUTTON, EXCLUDE));
        assertEquals(PLAIN_BUTTON, combine(SELECTED_TAB, PLAIN_BUTTON));
        assertEquals(SELECTED_TAB, combine(MENU, SELECTED_TAB));
        assertEquals(MENU, combine(VOICE, MENU));
        assertEquals(VOICE, combine(SWITCH, VOICE));
        assertEquals(SWITCH, combine(BUTTON, SWITCH));
        assertEquals(BUTTON, combine(INPUT, BUTTON));
        assertEquals(INPUT, combine(INPUT, COMPOSER_BACKING));
        assertEquals(INPUT, combine(NONE, INPUT));
        // inherit: a parent's EXCLUDE overrides the child, a NONE child takes the parent's role,
        // and a child with its own role such as INPUT keeps it over MENU.
        assertEquals(EXCLUDE, inherit(INPUT, EXCLUDE));
        assertEquals(MENU, inherit(NONE, MENU));
        assertEquals(INPUT, inherit(INPUT, MENU));
        // ancestorRole drops NAVIGATION_BAR to NONE when the flag is false, keeps COMPOSER_BACKING
        // when it is true, and passes BUTTON through unchanged.
        assertEquals(NONE, ancestorRole(NAVIGATION_BAR, false));
        assertEquals(COMPOSER_BACKING, ancestorRole(COMPOSER_BACKING, true));
        assertEquals(BUTTON, ancestorRole(BUTTON, false));
    }

    @Test
    public void eligibleKeepsGlassToControlSizedVisibleFills() {
        // All size cases use density 2: 56 by 56 passes and 55 wide fails, so the lower width
        // bound lies between them.
        float d = 2f;
        assertTrue(eligible(BUTTON, 56, 56, 56, 56, d, 0xFF808080, false));
        assertFalse(eligible(BUTTON, 55, 56, 55, 56, d, 0xFF808080, false));
        assertFalse(eligible(PLAIN_BUTTON, 100, 60, 100, 60, d, 0xFF808080, false));
        // With the third argument 300, width 203 fails and 204 passes; SWITCH passes at 75, so it
        // has its own lower width.
        assertFalse(eligible(BUTTON, 203, 60, 300, 60, d, 0xFF808080, false));
        assertTrue(eligible(BUTTON, 204, 60, 300, 60, d, 0xFF808080, false));
        assertTrue(eligible(SWITCH, 75, 60, 300, 60, d, 0xFF808080, false));
        // Height 59 fails at an accepted width, and 561 by 561 is too large.
        assertFalse(eligible(BUTTON, 204, 59, 300, 100, d, 0xFF808080, false));
        assertFalse(eligible(BUTTON, 561, 100, 561, 100, d, 0xFF808080, false));
        // An alpha of 0x13 fails for BUTTON, and MENU at alpha 0x9F fails even at 300 by 200.
        assertFalse(eligible(BUTTON, 100, 60, 100, 60, d, 0x13808080, false));
        assertFalse(eligible(MENU, 300, 200, 300, 200, d, 0x9F808080, false));
        // A dark fill fails for BUTTON but passes for SELECTED_TAB; a light fill with the flag set
        // fails for BUTTON but passes for INPUT.
        assertFalse(eligible(BUTTON, 100, 60, 100, 60, d, 0xFF303030, false));
        assertFalse(eligible(BUTTON, 100, 60, 100, 60, d, 0xFFF0F0F0, true));
        assertTrue(eligible(SELECTED_TAB, 100, 60, 100, 60, d, 0xFF303030, false));
        assertTrue(eligible(INPUT, 280, 88, 280, 88, d, 0xFFF0F0F0, true));
        // Density 0 rejects even a fill that would otherwise pass.
        assertFalse(eligible(INPUT, 100, 60, 100, 60, 0f, 0xFF808080, false));
        // The panel path needs width 280 for INPUT (279 fails), and MENU passes at 240 by 144.
        assertTrue(panelPathEligible(INPUT, 280, 88, 280, 88, d, 0xFF808080, false));
        assertFalse(panelPathEligible(INPUT, 279, 88, 279, 88, d, 0xFF808080, false));
        assertTrue(panelPathEligible(MENU, 240, 144, 240, 144, d, 0xFF808080, false));
    }

    @Test
    public void containerGeometryFollowsItsBounds() {
        float d = 2f;
        // In a 400 by 200 container, height 40 counts as composer backing and 60 does not;
        // navigationBarSurface gives the opposite answer for 40 and passes at 180.
        assertTrue(composerBacking(400, 40, 400, 200, d));
        assertFalse(composerBacking(400, 60, 400, 200, d));
        assertFalse(navigationBarSurface(400, 40, 400, 200, d));
        assertTrue(navigationBarSurface(400, 180, 400, 200, d));
        // The alpha bound is exact: 0xA0 passes and 0x9F fails.
        assertTrue(navigationSurface(400, 2000, 400, 2000, d, 0xA0000000));
        assertFalse(navigationSurface(400, 2000, 400, 2000, d, 0x9F000000));
        assertTrue(shaderPanel(INPUT, 280, 88, 280, 88, d));
        assertFalse(shaderPanel(BUTTON, 280, 88, 280, 88, d));
        // In a 2400-high container, top 1880 passes and 1879 fails; bottom 2448 passes and 2449
        // fails. NaN is refused, and so is a panel from 1900 to exactly 2400, though both edges
        // are inside those bounds.
        assertTrue(bottomPanel(0, 1880, 1080, 2300, 1080, 2400, d));
        assertTrue(bottomPanel(0, 2100, 1080, 2448, 1080, 2400, d));
        assertFalse(bottomPanel(0, 1879, 1080, 2300, 1080, 2400, d));
        assertFalse(bottomPanel(0, 2100, 1080, 2449, 1080, 2400, d));
        assertFalse(bottomPanel(0, 1900, 1080, 2400, 1080, 2400, d));
        assertFalse(bottomPanel(0, Float.NaN, 1080, 2400, 1080, 2400, d));
        // Width 360 passes, 359 fails, and density 0 fails.
        assertTrue(sidebarSurface(360, 480, d));
        assertFalse(sidebarSurface(359, 480, d));
        assertFalse(sidebarSurface(360, 480, 0f));
        // At density 3, a 144 by 84 SELECTED_TAB counts as selected; 661 by 100 does not, and
        // neither does BUTTON.
        assertTrue(selected(SELECTED_TAB, 144, 84, 3f, 0, false));
        assertFalse(selected(SELECTED_TAB, 661, 100, 3f, 0, false));
        assertFalse(selected(BUTTON, 200, 100, 3f, 0, false));
        // An opaque dark grey passes; mid grey, or the same dark grey at alpha 0x9F, does not.
        assertTrue(neutralBacking(0xFF202428));
        assertFalse(neutralBacking(0xFF808080));
        assertFalse(neutralBacking(0x9F202428));
    }

    @Test
    public void tagTestsMatchTheirNames() {
        // With both flags true the scaffold tag becomes FlowComposerOuterSurface; with the first
        // flag false it comes back unchanged, and null stays null.
        assertEquals("FlowComposerOuterSurface", composerTag("ConversationScreenContentScaffold", true, true));
        assertEquals("ConversationScreenContentScaffold", composerTag("ConversationScreenContentScaffold", false, true));
        assertEquals(null, composerTag(null, true, true));
        assertTrue(settingsTag("YouScreen") && settingsTag("AccountSettingsList"));
        assertFalse(settingsTag(null));
        // inject matches MainTabBar exactly, not a longer name that starts with it, and refuses
        // null.
        assertTrue(inject("MainTabBar") && !inject(null) && !inject("MainTabBarHost"));
        assertTrue(chatRootTag("NovaHomeKeyboardTransition") && !chatRootTag("Conversation"));
        assertTrue(bottomScrimTag("DotsNavigationBarScrim") && !bottomScrimTag("Scrim"));
        // tabEdgeTag depends on the number: DotsHeader matches only with 1, DirectorySearchEntry
        // only with 2.
        assertTrue(tabEdgeTag("DotsHeader", 1) && !tabEdgeTag("DotsHeader", 2));
        assertTrue(tabEdgeTag("DirectorySearchEntry", 2) && !tabEdgeTag("DirectorySearchEntry", 1));
        assertFalse(tabEdgeTag("SimpleDotConversation", 3));
        assertTrue(composerContainerTag("FlowToolsSearchBacking") && !composerContainerTag(null));
        assertTrue(composerPaintRole(NAVIGATION_HOST) && !composerPaintRole(BUTTON));
        // INPUT always suppresses the fade, BUTTON only with the flag, and MENU not even with it.
        assertTrue(suppressBoundaryFade(INPUT, false));
        assertFalse(suppressBoundaryFade(BUTTON, false));
        assertTrue(suppressBoundaryFade(BUTTON, true));
        assertFalse(suppressBoundaryFade(MENU, true));
    }
}
