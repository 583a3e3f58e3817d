/*
 * Stand-in for the target app's Unit holder (key k771): its instance a is what draw blocks return.
 */
public final class k771 {
    public static final k771 a = new k771();

    private k771() {
    }
}
