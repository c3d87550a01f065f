package com.amazon.json.deserializers;

import static org.codehaus.jackson.JsonToken.END_ARRAY;
import static org.codehaus.jackson.JsonToken.START_ARRAY;
import static org.codehaus.jackson.JsonToken.VALUE_NULL;

import com.amazon.cloud.metadata.Item;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Deserializes JSON arrays to strongly-typed Java lists
 * with strongly-typed Java objects.
 */
public class ItemListDeserializer implements Deserializer<List<Item>> {

    /** The one and only instance of this class. */
    public static final Deserializer<List<Item>> INSTANCE = new ItemListDeserializer();

    /** Private constructor. */
    private ItemListDeserializer() {
    }

    /**
     * If the current JSON value is null, null is returned without having
     * advanced the cursor. Any other value that is not an array causes a
     * {@link JsonParseException}. If the JSON value is an array, the cursor
     * is placed on the array's closing element when this method returns.
     * <p>
     * Deserialized elements are added to the returned list in the order
     * they appear in the JSON array.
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
    public List<Item> deserialize(final JsonParser parser)
            throws IOException {
        // JSON null is not an error here: it returns null and leaves the cursor on the null token.
        final JsonToken t = parser.getCurrentToken();

        if (t == VALUE_NULL) {
            return null;
        }

        if (t != START_ARRAY) {
            throw new JsonParseException("Expected start of array, got " + t,
                    parser.getTokenLocation());
        }

        // The list is created only after the type checks, so "[]" yields an empty list while JSON
        // null yields null.
        final List<Item> list = new ArrayList<Item>();

        // Each pass moves onto the next element's first token; the loop ends with the cursor on
        // END_ARRAY.
        while (parser.nextToken() != END_ARRAY) {
            // At end of input nextToken returns null, not END_ARRAY, so a truncated array would
            // otherwise reach the element deserializer.
            if (parser.isClosed()) {
                throw new JsonParseException("Unexpected end of input",
                        parser.getTokenLocation());
            }

            // ItemDeserializer must leave the cursor on the element's last token, or the next pass
            // would misread the following element.
            list.add(ItemDeserializer.INSTANCE.deserialize(parser));
        }

        return list;
    }
}
