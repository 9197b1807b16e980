/*
 * Per-thread flag for nested scopes: enter sets it and returns the old value, which restore puts
 * back, removing the thread's entry when it was false.
 */
package io.github.de0921188.dnd.whitelist;

final class DecisionScope {
    private final ThreadLocal<Boolean> selected = ThreadLocal.withInitial(() -> false);

    boolean active() {
        return selected.get();
    }

    boolean enter(boolean current) {
        boolean previous = selected.get();
        selected.set(current);
        return previous;
    }

    void restore(boolean previous) {
        if (previous) selected.set(true);
        else selected.remove();
    }
}
