// Stand-in for the Amazon Cloud Drive SDK (not served by any registry).
// Reads the fields the models share: a page's count and nextToken, and a node's own fields. The
// parser is on the field's value; a handled value is consumed whole.
package com.amazon.json.deserializers;

import com.amazon.cloud.metadata.ContentItem;
import com.amazon.cloud.metadata.ImageMetadata;
import com.amazon.cloud.metadata.Item;
import com.amazon.cloud.metadata.Model;
import com.amazon.cloud.metadata.Record;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class FieldHandlerBase {

    public <U extends Model> boolean handleField(JsonParser parser, String fieldName, U model) throws IOException {
        if (model instanceof Record) {
            Record record = (Record) model;
            if ("count".equals(fieldName)) {
                record.setCount(parser.getIntValue());
                return true;
            }
            if ("nextToken".equals(fieldName)) {
                record.setNextToken(StringDeserializer.deserializeString(parser));
                return true;
            }
        } else if (model instanceof Item) {
            Item item = (Item) model;
            if ("id".equals(fieldName)) {
                item.setId(StringDeserializer.deserializeString(parser));
            } else if ("name".equals(fieldName)) {
                item.setName(StringDeserializer.deserializeString(parser));
            } else if ("kind".equals(fieldName)) {
                item.setKind(StringDeserializer.deserializeString(parser));
            } else if ("createdDate".equals(fieldName)) {
                item.setCreatedDate(StringDeserializer.deserializeString(parser));
            } else if ("tempLink".equals(fieldName)) {
                item.setTempLink(StringDeserializer.deserializeString(parser));
            } else if ("parents".equals(fieldName)) {
                item.setParents(StringListDeserializer.INSTANCE.deserialize(parser));
            } else if ("contentProperties".equals(fieldName)) {
                item.setContentProperties(readContentProperties(parser));
            } else {
                return false;
            }
            return true;
        }
        return false;
    }

    private static ContentItem readContentProperties(JsonParser parser) throws IOException {
        if (parser.getCurrentToken() != JsonToken.START_OBJECT) {
            parser.skipChildren();
            return null;
        }
        ContentItem content = new ContentItem();
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String name = parser.getCurrentName();
            JsonToken value = parser.nextToken();
            if (value == JsonToken.VALUE_NULL) {
                continue;
            }
            if ("contentType".equals(name)) {
                content.setContentType(parser.getText());
            } else if ("extension".equals(name)) {
                content.setExtension(parser.getText());
            } else if ("md5".equals(name)) {
                content.setMd5(parser.getText());
            } else if ("contentDate".equals(name)) {
                content.setContentDate(parser.getText());
            } else if ("size".equals(name)) {
                content.setSize(parser.getLongValue());
            } else if ("version".equals(name)) {
                content.setVersion(parser.getLongValue());
            } else if ("image".equals(name) && value == JsonToken.START_OBJECT) {
                ImageMetadata image = new ImageMetadata();
                while (parser.nextToken() != JsonToken.END_OBJECT) {
                    String field = parser.getCurrentName();
                    parser.nextToken();
                    if ("width".equals(field)) {
                        image.setWidth(parser.getIntValue());
                    } else if ("height".equals(field)) {
                        image.setHeight(parser.getIntValue());
                    } else {
                        parser.skipChildren();
                    }
                }
                content.setImage(image);
            } else {
                parser.skipChildren();
            }
        }
        return content;
    }
}
