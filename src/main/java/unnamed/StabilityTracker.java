/*
 * Decides whether recent samples are steady enough, from a series of frames, each with an id, a
 * time and a sparse array of values. update compares each new frame with the previous one and
 * raises or resets a streak counter capped at 8. reset clears all state, and checkState reads the
 * streak and how recent the last frame is, returning 2 or 6. All three methods are synchronized on
 * the instance, so updates and checks from different threads do not interleave.
 */
package unnamed;

public final class StabilityTracker {
    public int stableCount;
    public int lastId;
    public long lastTime;
    public int[] lastSample;

    public final synchronized void update(int id, long time, long lastFrameTime,
                             int[] sparse) {
        // Repeated ids and times not later than the last accepted one are ignored, with no state
        // change.
        if (id == lastId || time <= lastTime) return;
        int valid = 0;
        int comparable = 0;
        int changed = 0;
        for (int i = 0; i < sparse.length; i++) {
            // Entries of zero or below count as missing and are neither valid nor compared.
            if (sparse[i] <= 0) continue;
            valid++;
            if (lastSample != null && i < lastSample.length
                    && lastSample[i] > 0) {
                comparable++;
                // A comparable entry counts as changed when it moved by more than 25.
                if (Math.abs(sparse[i] - lastSample[i]) > 25) changed++;
            }
        }
        // The frame time must be within 30000000 units of the other supplied time, and a
        // non-positive lastFrameTime always fails this test.
        boolean fresh = lastFrameTime > 0
                && Math.abs(time - lastFrameTime)
                <= 30000000L;
        boolean continuity = lastTime > 0
                && time - lastTime <= 85000000L;
        // At least 18 comparable samples and no more than a fifth of them changed.
        boolean stationary = lastSample == null
                || (comparable >= 18
                && changed * 5 <= comparable);
        // For example, with 20 comparable entries, 4 changed gives 20 ≤ 20 and passes, while 5
        // changed gives 25 > 20 and resets the streak. The first sample after reset is judged only
        // on freshness and its 18 valid entries.
        if (!fresh || valid < 18
                || !stationary) {
            stableCount = 0;
        } else {
            // A gap over 85000000 units since the last frame, or no previous time, restarts the
            // streak at 1 instead of extending it.
            stableCount = continuity
                    ? Math.min(8,
                    stableCount + 1) : 1;
        }
        // The array is cloned, so later changes by the caller to sparse do not alter the stored
        // reference sample.
        lastSample = sparse.clone();
        lastId = id;
        lastTime = time;
    }

    public final synchronized void reset() {
        // -1 lets any non-negative id through the duplicate check after a reset.
        lastId = -1;
        lastTime = 0;
        stableCount = 0;
        lastSample = null;
    }

    public final synchronized int checkState(long now) {
        // Needs a streak of at least 4, and the last frame no more than 150000000 units old; a now
        // earlier than lastTime fails.
        return stableCount >= 4
                && now >= lastTime
                && now - lastTime <= 150000000L
                ? 2
                : 6;
    }
}
