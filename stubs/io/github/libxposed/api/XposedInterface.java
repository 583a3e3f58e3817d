/*
 * Stand-in for the Xposed framework's libxposed API (not served by any registry here): only the
 * hook types that the module calls, written from its callers. A Hooker intercepts one call; its
 * Chain gives the call's arguments and runs the next interceptor or, last, the original method.
 */
package io.github.libxposed.api;

import java.util.List;

public interface XposedInterface {
    interface Chain {
        Object getThisObject();

        List<Object> getArgs();

        Object getArg(int index);

        Object proceed() throws Throwable;

        Object proceed(Object[] args) throws Throwable;
    }

    interface Hooker {
        Object intercept(Chain chain) throws Throwable;
    }

    interface HookBuilder {
        void intercept(Hooker hooker);
    }
}
