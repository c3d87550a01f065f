// Stand-in for the Amazon Cloud Drive SDK (not served by any registry).
// Reads the "data" array of a listing page.
package com.amazon.json.deserializers;

import com.amazon.cloud.metadata.Item;

import java.io.IOException;
import java.util.List;

import org.codehaus.jackson.JsonParser;

public class DataDeserializer implements Deserializer<List<Item>> {

    public static final Deserializer<List<Item>> INSTANCE = new DataDeserializer();

    private DataDeserializer() {
    }

    @Override
    public List<Item> deserialize(JsonParser parser) throws IOException {
        return ItemListDeserializer.INSTANCE.deserialize(parser);
    }
}
