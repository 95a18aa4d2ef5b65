package com.melrilia.chimbalaapps.apv;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes that no two PendingIntents share. */
public final class RequestCodeGenerator {

    private static final AtomicInteger last = new AtomicInteger();

    private RequestCodeGenerator() {
    }

    public static int next() {
        // The first code is 1. Codes are unique only within this process and start again from 1
        // after a restart.
        return last.incrementAndGet();
    }
}
