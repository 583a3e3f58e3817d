/*
 * Stand-in for the target app's Sentry Compose tag modifier: the element holds the tag that the
 * module reads.
 */
package io.sentry.compose;

public final class SentryModifier {
    private SentryModifier() {
    }

    /** The tag modifier element; g5i0.of puts it in a Modifier chain. */
    public static final class SentryTagModifierNodeElement {
        private final String tag;

        public SentryTagModifierNodeElement(String tag) {
            this.tag = tag;
        }
    }
}
