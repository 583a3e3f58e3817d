/*
 * Stand-in for the libxposed API's module base class (API 102), written from the module's calls.
 * hook records each interceptor for its method; the host's part (the framework, here the examples
 * and tests) runs a hooked method through them with call, and supplies the remote preferences with
 * attachRemotePreferences. log writes to android.util.Log.
 */
package io.github.libxposed.api;

import android.content.SharedPreferences;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

public abstract class XposedModule implements XposedInterface, XposedModuleInterface {
    private final Map<Method, List<Hooker>> hooks = new LinkedHashMap<>();
    private final Set<Method> deoptimized = new HashSet<>();
    private Function<String, SharedPreferences> remotePreferences;

    public XposedModule() {
    }

    public HookBuilder hook(Method method) {
        return hooker -> hooks.computeIfAbsent(method, key -> new ArrayList<>()).add(hooker);
    }

    /**
     * In this stub deoptimize only records the method, returning true the first time and false
     * afterwards, and no compiled code is touched, whereas the framework's deoptimize asks the
     * runtime to deoptimize the method.
     */
    public boolean deoptimize(Method method) {
        return deoptimized.add(method);
    }

    public void log(int priority, String tag, String message) {
        Log.println(priority, tag, message);
    }

    public void log(int priority, String tag, String message, Throwable throwable) {
        Log.println(priority, tag, message + '\n' + Log.getStackTraceString(throwable));
    }

    public SharedPreferences getRemotePreferences(String group) {
        if (remotePreferences == null) throw new UnsupportedOperationException("No Xposed service");
        return remotePreferences.apply(group);
    }

    // The host's part.

    public final void attachRemotePreferences(Function<String, SharedPreferences> store) {
        remotePreferences = store;
    }

    public final Set<Method> hookedMethods() {
        return Collections.unmodifiableSet(hooks.keySet());
    }

    /** Calls method on thisObject (null when static) through its interceptors, as the framework does. */
    public final Object call(Method method, Object thisObject, Object... args) throws Throwable {
        return new Step(method, thisObject, args, hooks.getOrDefault(method, List.of()), 0).proceed();
    }

    private static final class Step implements Chain {
        private final Method method;
        private final Object thisObject;
        private final Object[] args;
        private final List<Hooker> hookers;
        private final int index;

        Step(Method method, Object thisObject, Object[] args, List<Hooker> hookers, int index) {
            this.method = method;
            this.thisObject = thisObject;
            this.args = args;
            this.hookers = hookers;
            this.index = index;
        }

        @Override public Object getThisObject() {
            return thisObject;
        }

        @Override public List<Object> getArgs() {
            return Collections.unmodifiableList(Arrays.asList(args));
        }

        @Override public Object getArg(int index) {
            return args[index];
        }

        @Override public Object proceed() throws Throwable {
            return proceed(args);
        }

        @Override public Object proceed(Object[] values) throws Throwable {
            if (index < hookers.size()) {
                return hookers.get(index).intercept(
                        new Step(method, thisObject, values, hookers, index + 1));
            }
            try {
                method.setAccessible(true);
                return method.invoke(thisObject, values);
            } catch (InvocationTargetException error) {
                throw error.getCause();
            }
        }
    }
}
