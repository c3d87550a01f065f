// Stand-in for the app's shop server (not to be had here): Req of the small local replacement in stubs/shop-server.
package shopserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's shop server: one request, with the query and the body (form-urlencoded
 * or multipart, including the app's literal boundary "*****" and chunked bodies) merged into
 * one parameter map, and the multipart files kept apart.
 */
final class Req {
    static final Charset UTF8 = Charset.forName("UTF-8");
    static final Charset LATIN1 = Charset.forName("ISO-8859-1");

    static final class Part {
        String name;
        String filename;
        String contentType;
        byte[] data;
    }

    final String path;
    final String httpMethod;
    final String host;
    final Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
    final Map<String, Part> files = new LinkedHashMap<String, Part>();
    final Map<String, String> headers = new LinkedHashMap<String, String>();

    private Req(String path, String httpMethod, String host) {
        this.path = path;
        this.httpMethod = httpMethod;
        this.host = host;
    }

    static Req read(HttpExchange ex, String fallbackHost) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null || host.trim().isEmpty()) {
            host = fallbackHost;
        }
        Req r = new Req(ex.getRequestURI().getRawPath(), ex.getRequestMethod(), host.trim());
        for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
            if (h.getValue() != null && !h.getValue().isEmpty()) {
                r.headers.put(h.getKey().toLowerCase(), h.getValue().get(0));
            }
        }
        r.parseUrlEncoded(ex.getRequestURI().getRawQuery());
        byte[] body = readAll(ex.getRequestBody());
        String type = r.header("content-type");
        if (body.length > 0) {
            if (type.toLowerCase().startsWith("multipart/")) {
                r.parseMultipart(body, boundaryOf(type));
            } else {
                r.parseUrlEncoded(new String(body, UTF8));
            }
        }
        return r;
    }

    String header(String name) {
        String v = headers.get(name.toLowerCase());
        return v == null ? "" : v;
    }

    /** First value, or "" when absent. */
    String get(String key) {
        List<String> v = params.get(key);
        return v == null || v.isEmpty() || v.get(0) == null ? "" : v.get(0);
    }

    boolean has(String key) {
        return params.containsKey(key);
    }

    List<String> all(String key) {
        List<String> v = params.get(key);
        return v == null ? Collections.<String>emptyList() : v;
    }

    String base() {
        return "http://" + host;
    }

    String method() {
        return get("_method");
    }

    String sessionKey() {
        return get("_sessionKey");
    }

    String device() {
        return get("_device");
    }

    private void add(String key, String value) {
        List<String> v = params.get(key);
        if (v == null) {
            v = new ArrayList<String>();
            params.put(key, v);
        }
        v.add(value);
    }

    private void parseUrlEncoded(String text) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            add(decode(k), decode(v));
        }
    }

    /** The app appends some query values unencoded, so a malformed escape keeps the raw text. */
    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException e) {
            return s;
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    private static String boundaryOf(String contentType) {
        for (String piece : contentType.split(";")) {
            String p = piece.trim();
            if (p.toLowerCase().startsWith("boundary=")) {
                String b = p.substring("boundary=".length()).trim();
                if (b.length() > 1 && b.startsWith("\"") && b.endsWith("\"")) {
                    b = b.substring(1, b.length() - 1);
                }
                return b;
            }
        }
        return "";
    }

    private void parseMultipart(byte[] body, String boundary) {
        if (boundary.isEmpty()) {
            return;
        }
        byte[] delim = ("--" + boundary).getBytes(LATIN1);
        byte[] nextDelim = ("\r\n--" + boundary).getBytes(LATIN1);
        int pos = indexOf(body, delim, 0);
        if (pos < 0) {
            return;
        }
        pos += delim.length;
        while (pos < body.length) {
            if (pos + 1 < body.length && body[pos] == '-' && body[pos + 1] == '-') {
                break;
            }
            if (pos < body.length && body[pos] == '\r') {
                pos++;
            }
            if (pos < body.length && body[pos] == '\n') {
                pos++;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(LATIN1), pos);
            if (headerEnd < 0) {
                break;
            }
            String head = new String(body, pos, headerEnd - pos, UTF8);
            int dataStart = headerEnd + 4;
            int end = indexOf(body, nextDelim, dataStart);
            if (end < 0) {
                end = body.length;
            }
            byte[] data = new byte[end - dataStart];
            System.arraycopy(body, dataStart, data, 0, data.length);
            Part part = new Part();
            for (String line : head.split("\r\n")) {
                String lower = line.toLowerCase();
                if (lower.startsWith("content-disposition:")) {
                    part.name = attribute(line, "name");
                    part.filename = attribute(line, "filename");
                } else if (lower.startsWith("content-type:")) {
                    part.contentType = line.substring("content-type:".length()).trim();
                }
            }
            part.data = data;
            if (part.name != null) {
                if (part.filename != null) {
                    files.put(part.name, part);
                } else {
                    add(part.name, new String(data, UTF8));
                }
            }
            pos = end + nextDelim.length;
        }
    }

    private static String attribute(String header, String attr) {
        String lower = header.toLowerCase();
        int i = 0;
        while (true) {
            i = lower.indexOf(attr + "=", i);
            if (i < 0) {
                return null;
            }
            // Skip "filename=" when looking for "name=".
            if (i > 0 && Character.isLetter(lower.charAt(i - 1))) {
                i += attr.length();
                continue;
            }
            int start = i + attr.length() + 1;
            if (start < header.length() && header.charAt(start) == '"') {
                int close = header.indexOf('"', start + 1);
                return close < 0 ? header.substring(start + 1) : header.substring(start + 1, close);
            }
            int stop = header.indexOf(';', start);
            return (stop < 0 ? header.substring(start) : header.substring(start, stop)).trim();
        }
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
