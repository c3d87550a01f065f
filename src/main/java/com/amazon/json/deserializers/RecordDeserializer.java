package com.amazon.json.deserializers;

import static org.codehaus.jackson.JsonToken.END_OBJECT;
import static org.codehaus.jackson.JsonToken.FIELD_NAME;
import static org.codehaus.jackson.JsonToken.START_OBJECT;
import static org.codehaus.jackson.JsonToken.VALUE_NULL;

import com.amazon.cloud.metadata.Model;
import com.amazon.cloud.metadata.Record;
import java.io.IOException;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Deserializes JSON objects to strongly-typed Java objects.
 */
public class RecordDeserializer implements Deserializer<Record> {

    /** The one and only instance of this class. */
    public static final Deserializer<Record> INSTANCE = new RecordDeserializer();

    /** Private constructor. */
    private RecordDeserializer() {
    }

    /** The reusable field handler. */
    private final FieldHandler fieldHandler = new FieldHandler();


    /**
     * If the current JSON value is null, null is returned without
     * advancing the cursor. Any other value that is not an object causes a
     * {@link JsonParseException}. If the JSON value is an object, the parser
     * will move to the object's closing element. Unknown fields are skipped.
     *
     * @param parser
     *            a parser, with the cursor on the start of the object.
     *            <p>
     *            <b>Warning:</b> mutable data.
     * @return a strongly-typed Java object representing the JSON.
     * @throws IOException
     * @throws JsonParseException
     */
    @Override
    public Record deserialize(final JsonParser parser)
            throws IOException {
        final JsonToken t = parser.getCurrentToken();

        // JSON null is not an error here: it returns null and leaves the cursor on the null token.
        if (t == VALUE_NULL) {
            return null;
        }

        if (t != START_OBJECT) {
            throw new JsonParseException("Expected start of object, got " + t,
                    parser.getTokenLocation());
        }

        final Record ret = new Record();

        while (parser.nextToken() != END_OBJECT) {
            // Each value is fully consumed before the next pass, so inside an object every token
            // reached here must be a field name.
            if (parser.getCurrentToken() != FIELD_NAME) {
                throw new JsonParseException("Expected field name, got " + t,
                        parser.getTokenLocation());
            }

            final String fieldName = parser.getCurrentName();

            // Moves onto the field's value so the handler starts on the value's first token; null
            // means the input ended.
            if (parser.nextToken() == null) {
                throw new JsonParseException("Unexpected end of input",
                        parser.getTokenLocation());
            }

            // For unhandled fields skipChildren jumps to the matching close of an object or array
            // value and leaves a scalar where it is, so the next pass lands on the next field
            // name.
            if (!fieldHandler.handleField(parser, fieldName, ret)) {
                parser.skipChildren();
            }
        }

        return ret;
    }

    /** Adds handling of the "data" field to the base field handling. */
    public static class FieldHandler
            extends FieldHandlerBase {

        @Override
        public <U extends Model> boolean handleField(final JsonParser parser,
                final String fieldName, final U model) throws IOException {
            // Base fields are tried first, so a "data" field the base handler accepts never
            // reaches the check below.
            if (super.handleField(parser, fieldName, model)) {
                return true;
            }

            // For any other Model type this returns false and the caller skips the value.
            if (model instanceof Record && "data".equals(fieldName)) {
                ((Record) model).setData(DataDeserializer.INSTANCE.deserialize(parser));
                return true;
            }

            return false;
        }
    }
}
