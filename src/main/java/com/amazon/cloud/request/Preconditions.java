/*
 * Argument checks that throw IllegalArgumentException with the caller's message for null, or for
 * null and empty strings.
 */
package com.amazon.cloud.request;

class Preconditions {

    static <V> void checkNotNull(V ref, String message) {
        if (ref == null) {
            throw new IllegalArgumentException(message);
        }
    }

    static void checkNotEmpty(String string, String message) {
        if (string == null || string.equals("")) {
            throw new IllegalArgumentException(message);
        }
    }
}
