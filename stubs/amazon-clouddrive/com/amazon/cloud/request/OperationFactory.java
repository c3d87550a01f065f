// Stand-in for the Amazon Cloud Drive SDK (not served by any registry).
// Builds the service calls: each one resolves its URL through EndpointResolver, sends the request
// with the account's token, retries server errors, and reads the JSON answer.
package com.amazon.cloud.request;

import com.amazon.cloud.config.ClientConfig;
import com.amazon.cloud.config.ConfigProvider;
import com.amazon.cloud.exception.CloudDriveException;
import com.amazon.cloud.exception.InvalidResponseException;
import com.amazon.cloud.metadata.AccountEndpointRequest;
import com.amazon.cloud.metadata.AccountEndpointResult;
import com.amazon.cloud.metadata.Record;
import com.amazon.cloud.metadata.k;
import com.amazon.cloud.metadata.l;
import com.amazon.cloud.metadata.m;
import com.amazon.json.deserializers.RecordDeserializer;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class OperationFactory {

    /** One service call. */
    public interface Operation<T> {
        T call() throws CloudDriveException, InterruptedException;
    }

    /** Gives the access token sent with every call. */
    public interface TokenProvider {
        String getAccessToken() throws CloudDriveException, InterruptedException;
    }

    private final ClientConfig config;
    private final TokenProvider tokens;
    private final EndpointResolver resolver;

    public OperationFactory(ClientConfig config, ConfigProvider configProvider, TokenProvider tokens) {
        this.config = config;
        this.tokens = tokens;
        this.resolver = new EndpointResolver(config, configProvider, this);
    }

    public Operation<AccountEndpointResult> newGetAccountEndpointOperation(AccountEndpointRequest request) {
        final EndpointResolver.EndpointRequest endpoint = resolver.masterRequest("account/endpoint");
        return new Operation<AccountEndpointResult>() {
            @Override
            public AccountEndpointResult call() throws CloudDriveException, InterruptedException {
                return send(endpoint, new Reader<AccountEndpointResult>() {
                    @Override
                    public AccountEndpointResult read(JsonParser parser) throws IOException {
                        AccountEndpointResult result = new AccountEndpointResult();
                        if (parser.getCurrentToken() != JsonToken.START_OBJECT) {
                            throw new IOException("Expected start of object");
                        }
                        while (parser.nextToken() != JsonToken.END_OBJECT) {
                            String name = parser.getCurrentName();
                            parser.nextToken();
                            if ("customerExists".equals(name)) {
                                result.setCustomerExists(parser.getBooleanValue());
                            } else if ("metadataUrl".equals(name)) {
                                result.setMetadataUrl(parser.getText());
                            } else if ("contentUrl".equals(name)) {
                                result.setContentUrl(parser.getText());
                            } else {
                                parser.skipChildren();
                            }
                        }
                        return result;
                    }
                });
            }
        };
    }

    public Operation<l> newListNodesOperation(m request) {
        final EndpointResolver.EndpointRequest endpoint = resolver.metadataRequest("nodes");
        endpoint.addListOptions(request);
        return listOperation(endpoint);
    }

    public Operation<l> newListChildrenOperation(k request) {
        Preconditions.checkNotEmpty(request.getId(), "id is required");
        final EndpointResolver.EndpointRequest endpoint = resolver.metadataRequest("nodes/" + encode(request.getId()) + "/children");
        endpoint.addListOptions(request);
        endpoint.addParam("tempLink", request.getTempLink());
        return listOperation(endpoint);
    }

    private static String encode(String value) {
        try {
            return java.net.URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalArgumentException("Failed to encode " + value, e);
        }
    }

    private Operation<l> listOperation(final EndpointResolver.EndpointRequest endpoint) {
        return new Operation<l>() {
            @Override
            public l call() throws CloudDriveException, InterruptedException {
                return send(endpoint, new Reader<l>() {
                    @Override
                    public l read(JsonParser parser) throws IOException {
                        Record record = RecordDeserializer.INSTANCE.deserialize(parser);
                        return new l(record);
                    }
                });
            }
        };
    }

    private interface Reader<T> {
        T read(JsonParser parser) throws IOException;
    }

    private <T> T send(EndpointResolver.EndpointRequest endpoint, Reader<T> reader)
            throws CloudDriveException, InterruptedException {
        String url = endpoint.buildUrl();
        int attempt = 0;
        while (true) {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setReadTimeout(config.getReadTimeOutMillis());
                conn.setRequestProperty("Authorization", "Bearer " + tokens.getAccessToken());
                conn.setRequestProperty("User-Agent", config.getUserAgent());
                int code = conn.getResponseCode();
                if (code >= 200 && code < 300) {
                    InputStream in = conn.getInputStream();
                    try {
                        JsonParser parser = new JsonFactory().createJsonParser(in);
                        parser.nextToken();
                        return reader.read(parser);
                    } finally {
                        in.close();
                    }
                }
                InputStream err = conn.getErrorStream();
                String message = err == null ? "Non-successful response code: " + code
                        : ErrorMessageParser.parseErrorMessage(err, code);
                if (code < 500 || attempt >= config.getMaxErrorRetry()) {
                    throw new CloudDriveException(message, code);
                }
            } catch (IOException e) {
                if (attempt >= config.getMaxErrorRetry()) {
                    throw new InvalidResponseException("Cloud Drive call failed: " + url, e);
                }
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            attempt++;
            Thread.sleep(100L << Math.min(attempt, 5));
        }
    }
}
