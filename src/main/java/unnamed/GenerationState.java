/*
 * Shared flags guarding asynchronous capture work; each check is synchronized, so callers see a
 * consistent snapshot.
 */
package unnamed;

public final class GenerationState {
    public long generation;
    public boolean active;
    public boolean closed;

    public final synchronized boolean isCurrent(long expected) {
        // True only while active, not closed, and the expected generation matches.
        return active && !closed && expected == generation;
    }

    public final synchronized boolean isUsable() {
        return active && !closed;
    }
}
