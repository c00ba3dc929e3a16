/*
 * Counts events in windows of about one second and reports the count of the last finished window,
 * plus the highest window count seen.
 */
package net.braritor.util;

public class CallCounter {

    private static final int SECOND = 1000;
    long countStart = System.currentTimeMillis();
    int oldCount = 0;
    int count = 0;
    int max = 0;

    public synchronized void add() {
        shouldReset();
        count++;
    }

    public synchronized int getCount() {
        shouldReset();
        return oldCount;
    }

    public int getMax() {
        return max;
    }

    public synchronized void reset() {
        max = 0;
        count = 0;
    }

    private void shouldReset() {
        long timenow = System.currentTimeMillis();
        // When more than two seconds have passed, the reported count becomes 0; e.g. one add at
        // 0.5 s followed by a read at 3 s returns 0.
        if (timenow > countStart + (2*SECOND)) {
            max = Math.max(max, count);
            oldCount = 0;
            count = 0;
            countStart = timenow;
        }
        else if (timenow > countStart + SECOND) {
            max = Math.max(max, count);
            oldCount = count;
            count = 0;
            countStart = timenow;
        }
    }
}
