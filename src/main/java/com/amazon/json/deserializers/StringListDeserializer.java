package com.amazon.json.deserializers;

import static org.codehaus.jackson.JsonToken.END_ARRAY;
import static org.codehaus.jackson.JsonToken.START_ARRAY;
import static org.codehaus.jackson.JsonToken.VALUE_NULL;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Deserializes JSON arrays to strongly-typed Java lists
 * with strongly typed Java objects.
 */
public class StringListDeserializer implements Deserializer<List<String>> {

    /** The one and only instance of this class. */
    public static final Deserializer<List<String>> INSTANCE = new StringListDeserializer();

    /** Private constructor. */
    private StringListDeserializer() {
    }

    /**
     * If the current JSON value is null, null is returned without
     * advancing the parser. Any other value that is not an array causes a
     * {@link JsonParseException}. If the JSON value is an array, the cursor
     * will move to the array's closing element.
     * <p>
     * Deserialized elements are added to the returned list in the order
     * they appear in the JSON array.
     * <p>
     * Sample input; the below input would produce a list containing
     * the strings "topaz", "emerald", and "ruby".
     * <code><pre>
     * [ "topaz", "emerald", "ruby" ]
     * </pre></code>
     *
     * @param parser
     *            JSON parser, cursor on element to be deserialized.
     *            <p>
     *            <b>Warning:</b> mutable data.
     * @return a strongly-typed Java list representing the JSON array.
     * @throws IOException
     * @throws JsonParseException
     */
    @Override
    public List<String> deserialize(final JsonParser parser)
            throws IOException {
        final JsonToken t = parser.getCurrentToken();

        // JSON null is not an error here: it returns null and leaves the cursor on the null token.
        if (t == VALUE_NULL) {
            return null;
        }

        if (t != START_ARRAY) {
            throw new JsonParseException("Expected start of array, got " + t,
                    parser.getTokenLocation());
        }

        // The list is created only after the type checks, so "[]" gives an empty list while JSON
        // null gives null.
        final List<String> list = new ArrayList<String>();

        // Each pass moves onto the next element's first token; the loop ends with the cursor on
        // END_ARRAY.
        while (parser.nextToken() != END_ARRAY) {
            // At end of input nextToken returns null, not END_ARRAY, so without this check a
            // truncated array would reach deserializeString.
            if (parser.isClosed()) {
                throw new JsonParseException("Unexpected end of input",
                        parser.getTokenLocation());
            }

            // deserializeString must leave the cursor on the element's own token, or the next pass
            // would misread the following element.
            list.add(StringDeserializer.deserializeString(parser));
        }

        return list;
    }
}
