package com.alnoro.freeprints.utilities.networking;

import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.internal.Util;

/**
 * Sends a multipart/form-data POST request over HttpURLConnection,
 * reporting file upload progress to an optional listener.
 */
public class MultipartUploader {
	/**
	 * Minimum progress gain between listener calls. At 0.05 a file reports at most about 20 times.
	 */
	private static float progressStep = 0.05f;

	private HttpURLConnection connection;
	/**
	 * A fixed boundary. Field values and file bytes are not checked for "--*****", so content
	 * containing it would split parts on the server side.
	 */
	private static String boundary = "*****";
	private OutputStream outputStream;
	private PrintWriter writer;
	private static String lineFeed = "\r\n";
	private static String twoHyphens = "--";
	private static String charset = "UTF-8";
	private ProgressRequestBody.ProgressListener listener;

	/**
	 * This constructor initializes a new HTTP POST request with content type
	 * is set to multipart/form-data
	 * @param requestURL
	 * @param listener to monitor upload progress
	 * @throws IOException
	 */
	public MultipartUploader(String requestURL, ProgressRequestBody.ProgressListener listener) throws IOException {

		this.listener = listener;
		URL url = new URL(requestURL);
		connection = (HttpURLConnection) url.openConnection();
		if (connection instanceof HttpsURLConnection) {
			// On API 19 and below the socket factory is wrapped in Tls12SocketFactory. If that
			// setup throws, the connection keeps its default factory.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
				try {
					SSLContext sslContext  = SSLContext.getInstance("TLS");
					sslContext.init(null, null, null);
					SSLSocketFactory sslSocketFactory = new FreePrintsAPI.Tls12SocketFactory(sslContext.getSocketFactory());
					((HttpsURLConnection) connection).setSSLSocketFactory(sslSocketFactory);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// 600*1000 ms is 10 minutes each for connect and read.
		connection.setConnectTimeout(600*1000);
		connection.setReadTimeout(600*1000);
		connection.setUseCaches(false);
		connection.setDoOutput(true);
		connection.setDoInput(true);
		// Chunked mode sends the body as it is written, so the whole file is never buffered just
		// to learn its length.
		connection.setChunkedStreamingMode(1024);
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		connection.setRequestProperty("User-Agent", "FreePrints");
		connection.setRequestProperty("Uploading", "httpurlconnection");
		connection.setRequestProperty("Connection", "close");

		// Getting the output stream connects, so once constructed the request is under way and
		// must be ended with finish().
		outputStream = connection.getOutputStream();
		// Autoflush acts only on println, not append, so the explicit flush calls below are still
		// needed.
		writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);

	}

	/**
	 * Adds a upload file section to the request
	 * @param fieldName name attribute in <input type="file" name="..." />
	 * @param uploadFile a File to be uploaded
	 * @throws IOException
	 */
	public void addFilePart(String fieldName, File uploadFile) throws IOException {
		String fileName = uploadFile.getName();
		writer.append(twoHyphens + boundary).append(lineFeed);
		writer.append("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"").append(lineFeed);
		writer.append("Content-Type: "	+ URLConnection.guessContentTypeFromName(fileName)).append(lineFeed);
		writer.append("Content-Transfer-Encoding: binary").append(lineFeed);
		writer.append(lineFeed);
		// Headers must be flushed out of the writer before raw bytes go straight to outputStream.
		// Otherwise the file bytes would land ahead of them.
		writer.flush();

		long total = uploadFile.length();

		FileInputStream inputStream = new FileInputStream(uploadFile);
		try {
			long mediumDidUpload = 0;
			float percent = 0.0f;
			float lastSnapPercent = 0;
			byte[] buffer = new byte[4096];
			int bytesRead = -1;
			while ((bytesRead = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, bytesRead);
				mediumDidUpload += bytesRead;
				// Example: a 1,000,000-byte file read in 4096-byte blocks reports roughly every
				// 50,000 bytes. No final 1.0 is sent, so the last value can be below 1. An empty
				// file is never read, so no division happens.
				percent = (float)mediumDidUpload / (float)total;
				if (listener != null && (percent - lastSnapPercent) >= progressStep) {
					listener.transferred(percent);
					lastSnapPercent = percent;
				}
			}
			outputStream.flush();
		} finally {
			Util.closeQuietly(inputStream);
		}

		writer.append(lineFeed);
		writer.flush();
	}

	/**
	 * Adds a form field to the request
	 * @param name field name
	 * @param value field value
	 */
	public void addFormField(String name, String value) {
		writer.append(twoHyphens + boundary).append(lineFeed);
		writer.append("Content-Disposition: form-data; name=\"" + name + "\"").append(lineFeed);
		writer.append("Content-Type: text/plain; charset=" + charset).append(lineFeed);
		writer.append(lineFeed);
		writer.append(value).append(lineFeed);
		writer.flush();
	}

	/**
	 * Completes the request and receives response from the server.
	 * @return response as String
	 * @throws IOException
	 */
	public String finish() throws IOException {

		// The closing "--*****--" must come after all parts. Closing the writer also closes the
		// output stream.
		writer.append(twoHyphens + boundary + twoHyphens).append(lineFeed);
		writer.flush();
		writer.close();

		// checks server's status code first
		int status = connection.getResponseCode();
		// Any status other than 200 throws, including other 2xx codes.
		if (status == HttpURLConnection.HTTP_OK) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			try {
				StringBuilder result = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					// Each line gets "\n" appended, so a non-empty result always ends with a
					// newline.
					result.append(line).append("\n");
				}
				return result.toString();
			} finally {
				reader.close();
				Util.closeQuietly(outputStream);
				connection.disconnect();
			}
		} else {
			throw new IOException("Server returned non-OK status: " + status);
		}
	}
}
