/*
 * Stand-in for the target app's composition tracker (key mut), whose f overloads the module
 * deoptimizes.
 */
public final class mut {
    private mut() {
    }

    static void f() {
    }
}
