/*
 * Holds an equality test that accepts nulls, used to compare playlist ids and URIs.
 */
package com.Belvera.Sounds.Notification.Effects.Music.Ringtones;

final class ObjectUtil {

    private ObjectUtil() {
    }

    /**
     * True when both are null or a equals b.
     */
    static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
