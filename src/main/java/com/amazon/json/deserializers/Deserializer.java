package com.amazon.json.deserializers;

import java.io.IOException;
import org.codehaus.jackson.JsonParser;

/**
 * Common abstraction over all Deserializers.
 *
 * @param <T>
 *        The type each implementation of this interface is responsible
 *        for deserializing from JSON.
 */
public interface Deserializer<T> {

    /**
     * Shown implementations leave the cursor on the last token of the value they read, so callers
     * can keep advancing.
     */
    public T deserialize(final JsonParser parser)
            throws IOException;
}
