/*
 * Gives out PendingIntent request codes from an atomic counter, so concurrent callers never get
 * the same one; the first call returns 1001.
 */
package com.Belvera.Sounds.Notification.Effects.Music.Ringtones;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new request code on each call, so PendingIntents made for different requests are
 * never shared.
 */
final class RequestCodes {

    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    private RequestCodes() {
    }

    static int next() {
        return lastCode.incrementAndGet();
    }
}
