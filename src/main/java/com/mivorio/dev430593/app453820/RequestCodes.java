/*
 * Shares one counter across the process. incrementAndGet gives concurrent callers distinct values,
 * starting at 1001.
 */
package com.mivorio.dev430593.app453820;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, a new one each call, so that two PendingIntents
 * that differ only in their extras never stand for the same one.
 */
public final class RequestCodes
{
    /**
     * Starts above the small fixed codes that the screens use for permissions and results.
     */
    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes()
    {
    }

    public static int next()
    {
        // Values stay positive for about two billion calls before the int wraps.
        return last.incrementAndGet();
    }
}
