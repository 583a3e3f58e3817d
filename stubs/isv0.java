/*
 * Stand-in for the target app's conversation scaffold builder (key isv0). a takes the scaffold's 13
 * composable arguments (modifier first, background colour sixth, composer eleventh) and gives back
 * the modifier that it would lay out with.
 */
public final class isv0 {
    private isv0() {
    }

    static g5i0 a(g5i0 modifier, Object topBar, Object bottomBar, Object snackbar, Object fab,
            long background, long content, Object insets, Object body, Object extra,
            a1q composer, int changed, int defaults) {
        return modifier;
    }
}
