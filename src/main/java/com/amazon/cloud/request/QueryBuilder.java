/*
 * Accumulates URL query parameters in insertion order and appends them to a URL. Null values are
 * dropped, and each value is URL-encoded as UTF-8 before being added.
 */
package com.amazon.cloud.request;

import com.amazon.cloud.metadata.ListRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

class QueryBuilder {

    private final StringBuilder query = new StringBuilder();

    String appendTo(String url) {
        // With no parameters added, the URL is returned unchanged, with no trailing '?'.
        if (query.length() == 0) {
            return url;
        }
        return url + query.toString();
    }

    /**
     * Options are added in this fixed order, and any null option is omitted.
     */
    void addListOptions(ListRequest listRequest) {
        addParam("filters", listRequest.getFilters());
        addParam("fields", listRequest.getFields());
        addParam("startToken", listRequest.getStartToken());
        addParam("limit", listRequest.getLimit());
        addParam("sort", listRequest.getSort());
        addParam("offset", listRequest.getOffset());
    }

    void addParam(String param, Boolean value) {
        if (value != null) {
            addParam(param, value.toString());
        }
    }

    void addParam(String param, Integer value) {
        if (value != null) {
            addParam(param, value.toString());
        }
    }

    void addParam(String param, String value) {
        if (value != null) {
            try {
                // The first parameter opens the query with '?' and later ones are joined with '&':
                // limit 10 then sort "name" gives "?limit=10&sort=name". Only the value is
                // encoded, and a space becomes '+'.
                query.append(query.length() == 0 ? '?' : '&');
                query.append(param)
                        .append('=')
                        .append(URLEncoder.encode(value, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new IllegalArgumentException("Failed to encode " + value,
                        e);
            }
        }
    }
}
