package com.dralerio.dangdutpanturaoffline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out PendingIntent request codes, a different one on each call. The start comes from the
 * clock, so a new process does not hand out the codes of PendingIntents still held by the system.
 */
final class RequestCodes {

    private static final AtomicInteger next = new AtomicInteger((int) System.currentTimeMillis());

    private RequestCodes() {
    }

    static int nextRequestCode() {
        return next.getAndIncrement();
    }
}
