/*
 * Stand-in for the libxposed API's module callbacks: the framework calls onPackageReady with the
 * package that was loaded and its class loader.
 */
package io.github.libxposed.api;

public interface XposedModuleInterface {
    interface PackageReadyParam {
        String getPackageName();

        ClassLoader getClassLoader();
    }

    default void onPackageReady(PackageReadyParam param) {
    }
}
