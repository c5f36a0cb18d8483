/*
 * Counts closely spaced events per key and sets a penalty end time for the key once the count
 * reaches threshold.
 */
package com.lorrovex;

import java.util.HashMap;
import java.util.Map;

public class RateLimiter<T>
{
    private Map<T, RateState> entries = new HashMap<T, RateState>();
    private final int windowMs;
    private final int penaltyMs;
    private final int threshold;

    public RateLimiter(int windowMs, int penaltyMs, int threshold)
    {
        this.windowMs = windowMs;
        this.penaltyMs = penaltyMs;
        this.threshold = threshold;
    }

    public void record(T key, long now)
    {
        RateState state = entries.get(key);
        if (state == null)
        {
            state = new RateState();
            entries.put(key, state);
        }
        // Each event within windowMs of the previous one adds one, and a larger gap resets the
        // count to 0; lastTime starts at 0, so with threshold 3 and events 100 ms apart in a 1000
        // ms window, the fourth event sets blockedUntil.
        if (now - state.lastTime < windowMs)
        {
            state.count++;
            if (state.count >= threshold)
                state.blockedUntil = now + penaltyMs;
        }
        else
            state.count = 0;
        state.lastTime = now;
    }

    private static class RateState
    {
        long lastTime;
        int count;
        long blockedUntil;
    }
}
