package com.alnoro.freeprints.utilities.networking;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.internal.Util;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public class ProgressRequestBody extends RequestBody{
    public  interface ProgressListener {
        void transferred(float num);
    }
    /**
     * Minimum gain in progress between callbacks; for a 10 MB file, a callback fires after roughly
     * every 0.5 MB.
     */
    private static float progressThreshold = 0.05f;
    private File file;
    private ProgressListener progressListener;

    public ProgressRequestBody() {
    }

    public ProgressRequestBody(File file, ProgressListener progressListener) {
        this.file = file;
        this.progressListener = progressListener;
    }

    @Override
    public MediaType contentType() {
        return MediaType.parse("image/*");
    }

    @Override
    public long contentLength() throws IOException {
        return file.length();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        long total = file.length();
        Source source = null;
        try {
            long read = 0, tempRead = 0;
            float percent = 0.0f, lastSnapPercent = 0.0f;
            source = Okio.source(file);
            // Reads at most 2048 bytes straight into the sink's buffer, and the flush pushes them
            // on, so the progress reflects bytes handed to the network layer.
            while ((read = source.read(sink.buffer(), 2048)) != -1) {
                tempRead += read;
                sink.flush();
                percent = (float)tempRead / (float)total;
                if (progressListener != null && (percent - lastSnapPercent) >= progressThreshold) {
                    progressListener.transferred(percent);
                    lastSnapPercent = percent;
                }
            }
            // Reports 1.0 even when the last threshold step was missed, for example when the final
            // snapshot was 0.97.
            if (progressListener != null) {
                progressListener.transferred(1.0f);
            }
        } finally {
            Util.closeQuietly(source);
        }
    }
}
