// Stand-in for the Amazon Cloud Drive SDK (not served by any registry).
package com.amazon.json.deserializers;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public final class StringDeserializer {

    private StringDeserializer() {
    }

    /** The text of the current token, or null for JSON null. The cursor stays on the token. */
    public static String deserializeString(JsonParser parser) throws IOException {
        if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
            return null;
        }
        return parser.getText();
    }
}
