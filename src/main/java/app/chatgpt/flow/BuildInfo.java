/*
 * Holds the package name and version constants, and has no instances.
 */
package app.chatgpt.flow;

final class BuildInfo {
    static final String PACKAGE = "io.github.flowmaker.chatgptflow";
    static final String VERSION = "1.0.46";

    private BuildInfo() {
    }
}
