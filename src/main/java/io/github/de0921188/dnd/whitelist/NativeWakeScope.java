package io.github.de0921188.dnd.whitelist;

import java.util.ArrayDeque;

/** Thread-local stack of saved native wake settings for nested callbacks. */
final class NativeWakeScope {
    private final ThreadLocal<ArrayDeque<Boolean>> frames = new ThreadLocal<>();

    boolean active() {
        return frames.get() != null;
    }

    /**
     * force true is mode 1. false is mode 0, which keeps the inherited value.
     */
    boolean enter(boolean currentDecision, boolean force) {
        return enter(currentDecision, force ? 1 : 0);
    }

    /**
     * Returns the wake value to apply: mode 1 gives true, mode 2 gives false, and any other mode
     * keeps the inherited value.
     */
    boolean enter(boolean currentDecision, int mode) {
        ArrayDeque<Boolean> current = frames.get();
        if (current == null) {
            current = new ArrayDeque<>();
            frames.set(current);
        }
        // Nested calls inherit the original setting saved by the outermost frame.
        boolean inherited = current.isEmpty() ? currentDecision : current.peekLast();
        // push adds at the head while peekLast reads the tail, so the tail stays the outermost
        // frame.
        current.push(currentDecision);
        return mode == 1
                || mode != 2 && inherited;
    }

    /**
     * Must pair with enter on the same thread. The thread-local is removed once the last frame
     * pops.
     */
    boolean exit() {
        ArrayDeque<Boolean> current = frames.get();
        boolean previous = current.pop();
        if (current.isEmpty()) frames.remove();
        return previous;
    }
}
