/*
 * Reads a JSON error body and extracts its top-level message field, falling back to a text that
 * names the response code. A null body, any shape other than an object, or a stream that cannot be
 * parsed ends in InvalidResponseException.
 */
package com.amazon.cloud.request;

import com.amazon.cloud.exception.CloudDriveException;
import com.amazon.cloud.exception.InvalidResponseException;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

import java.io.IOException;
import java.io.InputStream;

/**
 * Parses service error messages.
 */
class ErrorMessageParser {

    static String parseErrorMessage(InputStream stream, int responseCode)
            throws CloudDriveException {
        try {
            // Default returned when the object has no message field or its value is null.
            String message = "Non-successful response code: " + responseCode;
            JsonParser parser = new JsonFactory().createJsonParser(stream);
            JsonToken token = parser.nextToken();
            // A literal null body is rejected here; an empty stream or a non-object first token is
            // rejected by the throw after the object branch.
            if (token == JsonToken.VALUE_NULL) {
                throw new InvalidResponseException("Unexpected response format.");
            }
            if (token == JsonToken.START_OBJECT) {
                // Reads only top-level fields: skipChildren jumps past nested objects or arrays
                // under other names, so fields inside them are never mistaken for message.
                while (parser.nextToken() != JsonToken.END_OBJECT) {
                    if (parser.getCurrentToken() == JsonToken.FIELD_NAME) {
                        if ("message".equals(parser.getCurrentName())) {
                            if (parser.nextToken() != JsonToken.VALUE_NULL) {
                                // A later message field overwrites an earlier one, so the last one
                                // wins.
                                message = parser.getText();
                            }
                        } else {
                            parser.skipChildren();
                        }
                    }
                }
                return message;
            }
            throw new InvalidResponseException("Unexpected response format.");
        } catch (IOException e) {
            throw new InvalidResponseException("Failed to parse Cloud Drive" +
                    " service error message", e);
        }
    }

}
