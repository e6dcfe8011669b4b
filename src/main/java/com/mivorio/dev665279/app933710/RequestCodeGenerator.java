/*
 * Gives out request codes by incrementing one shared AtomicInteger, so concurrent callers never
 * get the same code before the counter wraps.
 */
package com.mivorio.dev665279.app933710;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out PendingIntent request codes. The start depends on the time, so codes of an earlier
 * process, whose PendingIntents may still exist, are not handed out again soon.
 */
final class RequestCodeGenerator {
    /**
     * The cast keeps only the low 32 bits of the clock, so the start may be negative.
     */
    private static final AtomicInteger last = new AtomicInteger((int) System.currentTimeMillis());

    private RequestCodeGenerator() {
    }

    static int next() {
        return last.incrementAndGet();
    }
}
