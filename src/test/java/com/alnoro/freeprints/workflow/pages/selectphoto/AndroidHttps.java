/*
 * Replaces the JVM's https URL handler with one that wraps every connection in Connection.
 * Connection forwards each call to a real JVM https connection, with two exceptions. A requested
 * chunked mode is held back until a body stream is actually asked for, and asking for the body
 * stream turns output on. install must run before tests open the https URLs that need this
 * behaviour, because connections opened earlier get the plain JVM handler. It takes effect once
 * per JVM, since URL accepts a stream-handler factory only once. Connections share no state; each
 * keeps its own chunk length.
 */
package com.alnoro.freeprints.workflow.pages.selectphoto;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.Permission;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

/**
 * https connections of the test JVM that behave as Android's do in one point the Facebook SDK relies on: the SDK
 * turns on chunked streaming for every Graph request, GETs included; Android sends a GET without a body anyway,
 * while the JVM's connection then insists on writing a body and fails. Here chunked streaming takes effect only
 * when a body is written. And as on Android, a POST's body may be written without setDoOutput(true) (the carrier
 * cloud's token request). Everything else is the JVM's own https connection.
 */
final class AndroidHttps {
    /**
     * Stops repeated calls within one class loader. A copy of this class in another loader starts
     * at false and relies on the Error being caught below.
     */
    private static boolean installed;

    private AndroidHttps() {
    }

    /**
     * synchronized, so two callers cannot both pass the installed check and race to set the
     * factory.
     */
    static synchronized void install() throws IOException {
        if (installed) {
            return;
        }
        // Built before the factory is set, so this URL keeps the JVM's default https handler. A
        // URL built with it as context inherits that handler for the same protocol, which stops
        // the wrapper from opening itself again.
        final URL jvmHttps = new URL("https://localhost/"); // keeps the JVM's own https handler
        try {
            // Returning null for any protocol other than https leaves it to the JVM's default
            // handlers.
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    // Opens the real connection through the saved default handler and wraps it.
                    // The wrapper's own URL is the one requested.
                    return new Connection(u, (HttpsURLConnection) new URL(jvmHttps, u.toExternalForm()).openConnection());
                }
            });
        } catch (Error alreadySet) {
            // set once per JVM (by this class loaded in another sandbox)
        }
        // Set whether the factory was installed now or was already present.
        // setURLStreamHandlerFactory throws an Error on a second call, and that Error is caught
        // above.
        installed = true;
    }

    /**
     * Every override works on real, and the connection state inherited from URLConnection is never
     * used. Any accessor left unforwarded would read unset values of the wrapper itself.
     */
    private static final class Connection extends HttpsURLConnection {
        private final HttpsURLConnection real;
        /**
         * -1 means no chunked mode was requested. A value of 0 or more is applied on the first
         * getOutputStream call.
         */
        private int chunkLength = -1;

        Connection(URL url, HttpsURLConnection real) {
            super(url);
            this.real = real;
        }

        @Override
        public void setChunkedStreamingMode(int chunklen) {
            // Only remembered here. A GET that never writes a body therefore never turns on
            // chunked mode on the real connection.
            chunkLength = chunklen;
        }

        @Override
        public OutputStream getOutputStream() throws IOException {
            // Applied before the stream is opened, because the JVM connection accepts a streaming
            // mode only before it connects.
            if (chunkLength >= 0) {
                real.setChunkedStreamingMode(chunkLength);
            }
            // Lets a POST write its body even if the caller skipped setDoOutput(true). The JVM's
            // getOutputStream throws ProtocolException when output is off.
            if (!real.getDoOutput()) {
                real.setDoOutput(true);
            }
            return real.getOutputStream();
        }

        /**
         * Every remaining member forwards to the real connection unchanged.
         */
        @Override public void connect() throws IOException { real.connect(); }
        @Override public void disconnect() { real.disconnect(); }
        @Override public boolean usingProxy() { return real.usingProxy(); }
        @Override public InputStream getInputStream() throws IOException { return real.getInputStream(); }
        @Override public InputStream getErrorStream() { return real.getErrorStream(); }
        @Override public int getResponseCode() throws IOException { return real.getResponseCode(); }
        @Override public String getResponseMessage() throws IOException { return real.getResponseMessage(); }
        @Override public void setRequestMethod(String method) throws ProtocolException { real.setRequestMethod(method); }
        @Override public String getRequestMethod() { return real.getRequestMethod(); }
        @Override public void setInstanceFollowRedirects(boolean follow) { real.setInstanceFollowRedirects(follow); }
        @Override public boolean getInstanceFollowRedirects() { return real.getInstanceFollowRedirects(); }
        @Override public void setFixedLengthStreamingMode(int n) { real.setFixedLengthStreamingMode(n); }
        @Override public void setFixedLengthStreamingMode(long n) { real.setFixedLengthStreamingMode(n); }
        @Override public void setRequestProperty(String key, String value) { real.setRequestProperty(key, value); }
        @Override public void addRequestProperty(String key, String value) { real.addRequestProperty(key, value); }
        @Override public String getRequestProperty(String key) { return real.getRequestProperty(key); }
        @Override public Map<String, List<String>> getRequestProperties() { return real.getRequestProperties(); }
        @Override public String getHeaderField(String name) { return real.getHeaderField(name); }
        @Override public String getHeaderField(int n) { return real.getHeaderField(n); }
        @Override public String getHeaderFieldKey(int n) { return real.getHeaderFieldKey(n); }
        @Override public Map<String, List<String>> getHeaderFields() { return real.getHeaderFields(); }
        @Override public int getContentLength() { return real.getContentLength(); }
        @Override public long getContentLengthLong() { return real.getContentLengthLong(); }
        @Override public String getContentType() { return real.getContentType(); }
        @Override public String getContentEncoding() { return real.getContentEncoding(); }
        @Override public void setDoOutput(boolean doOutput) { real.setDoOutput(doOutput); }
        @Override public boolean getDoOutput() { return real.getDoOutput(); }
        @Override public void setDoInput(boolean doInput) { real.setDoInput(doInput); }
        @Override public boolean getDoInput() { return real.getDoInput(); }
        @Override public void setUseCaches(boolean useCaches) { real.setUseCaches(useCaches); }
        @Override public boolean getUseCaches() { return real.getUseCaches(); }
        @Override public void setConnectTimeout(int timeout) { real.setConnectTimeout(timeout); }
        @Override public int getConnectTimeout() { return real.getConnectTimeout(); }
        @Override public void setReadTimeout(int timeout) { real.setReadTimeout(timeout); }
        @Override public int getReadTimeout() { return real.getReadTimeout(); }
        @Override public URL getURL() { return real.getURL(); }
        @Override public Permission getPermission() throws IOException { return real.getPermission(); }
        @Override public String getCipherSuite() { return real.getCipherSuite(); }
        @Override public Certificate[] getLocalCertificates() { return real.getLocalCertificates(); }
        @Override public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException { return real.getServerCertificates(); }
        @Override public void setHostnameVerifier(HostnameVerifier v) { real.setHostnameVerifier(v); }
        @Override public HostnameVerifier getHostnameVerifier() { return real.getHostnameVerifier(); }
        @Override public void setSSLSocketFactory(SSLSocketFactory f) { real.setSSLSocketFactory(f); }
        @Override public SSLSocketFactory getSSLSocketFactory() { return real.getSSLSocketFactory(); }
    }
}
