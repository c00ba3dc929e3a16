/*
 * Checks that CallCounter reports the count of the last completed window rather than the running
 * one, and keeps the highest such count; moving countStart back makes time pass without sleeping.
 */
package net.braritor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CallCounterTest {

    @Test
    void reportsLastCompletedWindowAndMax() {
        CallCounter counter = new CallCounter();
        counter.add();
        counter.add();
        counter.add();
        assertEquals(0, counter.getCount());
        counter.countStart -= 1500;
        assertEquals(3, counter.getCount());
        counter.add();
        counter.countStart -= 2500;
        assertEquals(0, counter.getCount());
        assertEquals(3, counter.getMax());
    }
}
