/*
 * One shared AtomicInteger gives distinct codes across threads.
 */
package com.mivorio.dev22397.app273762;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. Each call gives a new one, so the system never hands back an
 * older PendingIntent (and its older extras) in place of a new one; the first is drawn from the
 * clock, so codes of an earlier run of the app are not given again either.
 */
public final class IdGenerator {

    /**
     * Whole seconds modulo 0x10000000 keep the seed below 2^28, leaving about 1.88 billion
     * increments before int overflow.
     */
    private static final AtomicInteger lastId = new AtomicInteger((int) (System.currentTimeMillis() / 1000L % 0x10000000L));

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
