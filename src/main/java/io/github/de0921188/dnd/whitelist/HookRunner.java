/*
 * Runs one hooked call as a before callback, the original, then an after callback, carrying the
 * result, any thrown error and per-call extras in an Invocation. A callback's own errors go to the
 * exception sink and never replace the call's outcome. An error thrown by the original is rethrown
 * after the after callback, unless that callback replaced it with setResult.
 */
package io.github.de0921188.dnd.whitelist;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

final class HookRunner {
    interface Original {
        Object proceed() throws Throwable;
    }

    static abstract class Callback {
        protected void beforeHookedMethod(Invocation invocation) throws Throwable {}
        protected void afterHookedMethod(Invocation invocation) throws Throwable {}
    }

    static final class Invocation {
        final Object thisObject;
        final Object[] args;
        /**
         * Per-call scratch values, so the after callback can read what the before callback saved.
         */
        private final Map<String, Object> extras = new HashMap<>();
        private Object result;
        private Throwable failure;
        /**
         * Set by setResult; when it is still true after the before callback, the original is
         * skipped.
         */
        private boolean early;

        Invocation(Object thisObject, Object[] args) {
            this.thisObject = thisObject;
            this.args = args;
        }

        /**
         * Replacing the result also clears any thrown error, so the call returns normally with
         * this value.
         */
        void setResult(Object value) {
            result = value;
            failure = null;
            early = true;
        }

        Object getResult() { return result; }
        boolean hasThrowable() { return failure != null; }
        void setObjectExtra(String key, Object value) { extras.put(key, value); }
        Object getObjectExtra(String key) { return extras.get(key); }
    }

    static Object run(Object thisObject, Object[] args, Original original,
            Callback callback, Consumer<Throwable> exceptionSink) throws Throwable {
        Invocation invocation = new Invocation(thisObject, args);
        // A failing before callback loses any result it set, and the original then runs.
        try { callback.beforeHookedMethod(invocation); } catch (Throwable error) {
            invocation.early = false;
            invocation.failure = null;
            exceptionSink.accept(error);
        }
        if (!invocation.early) {
            try { invocation.result = original.proceed(); } catch (Throwable thrown) {
                invocation.failure = thrown;
            }
        }
        Object previousResult = invocation.result;
        Throwable previousFailure = invocation.failure;
        // Result and error are captured first, so a failing after callback cannot leave a
        // half-changed outcome.
        try { callback.afterHookedMethod(invocation); } catch (Throwable error) {
            invocation.result = previousResult;
            invocation.failure = previousFailure;
            exceptionSink.accept(error);
        }
        if (invocation.failure != null) throw invocation.failure;
        return invocation.result;
    }
}
