// Stand-in for the unserved com.library.stream.util.StreamUtils: closes a stream, ignoring errors.
package com.library.stream.util;

import java.io.Closeable;

public final class StreamUtils {
    private StreamUtils() {
    }

    public static void closeSilently(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ignored) {
            }
        }
    }
}
