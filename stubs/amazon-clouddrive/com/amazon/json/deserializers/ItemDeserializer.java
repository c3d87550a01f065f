// Stand-in for the Amazon Cloud Drive SDK (not served by any registry).
// Reads one node object; the cursor ends on its END_OBJECT.
package com.amazon.json.deserializers;

import com.amazon.cloud.metadata.Item;

import java.io.IOException;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class ItemDeserializer implements Deserializer<Item> {

    public static final Deserializer<Item> INSTANCE = new ItemDeserializer();

    private final FieldHandlerBase fieldHandler = new FieldHandlerBase();

    private ItemDeserializer() {
    }

    @Override
    public Item deserialize(JsonParser parser) throws IOException {
        JsonToken t = parser.getCurrentToken();
        if (t == JsonToken.VALUE_NULL) {
            return null;
        }
        if (t != JsonToken.START_OBJECT) {
            throw new JsonParseException("Expected start of object, got " + t, parser.getTokenLocation());
        }
        Item item = new Item();
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = parser.getCurrentName();
            if (parser.nextToken() == null) {
                throw new JsonParseException("Unexpected end of input", parser.getTokenLocation());
            }
            if (!fieldHandler.handleField(parser, fieldName, item)) {
                parser.skipChildren();
            }
        }
        return item;
    }
}
