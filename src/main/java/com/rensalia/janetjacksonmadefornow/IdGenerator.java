/*
 * Hands out increasing int ids from any thread. The seed keeps only the low 32 bits of the time,
 * and values wrap past Integer.MAX_VALUE.
 */
package com.rensalia.janetjacksonmadefornow;

import java.util.concurrent.atomic.AtomicInteger;

public final class IdGenerator {
    // Seeded with the time, so request codes also differ across runs.
    private static final AtomicInteger lastId = new AtomicInteger((int) System.currentTimeMillis());

    static int next() {
        return lastId.incrementAndGet();
    }
}
