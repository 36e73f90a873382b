package com.ralbevel.wallpaper.reggae;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

public class HttpDownloader {

    // Receives the size of a download and its progress; onProgress returns true to stop it
    public interface ProgressListener {
        int getChunkSize();

        boolean onProgress(long downloadedBytes);

        void setTotalBytes(long totalBytes);
    }

    // download: fetches fromUri with an HTTP(S) GET into toFile. An HTTP error status or a MIME type
    // in unacceptableMimeTypes throws IOException before any file is written. A failed or stopped
    // download removes the partial file.
    public static void download(final String fromUri, final File toFile, final String acceptHeader, final Collection<String> unacceptableMimeTypes, final ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();

        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }

            int status = connection.getResponseCode();

            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status + " for " + fromUri);
            }

            // The MIME type is the content type without parameters such as "; charset=utf-8"
            String contentType = connection.getContentType();

            if (contentType != null && unacceptableMimeTypes != null) {
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);

                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + " for " + fromUri);
                }
            }

            listener.setTotalBytes(connection.getContentLength());

            boolean stopped = false;
            boolean complete = false;

            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile)) {
                final int chunkSize = listener.getChunkSize();
                final byte[] buffer = new byte[8192];
                long downloadedBytes = 0;
                long nextReport = chunkSize;
                int len;

                while (!stopped && (len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                    downloadedBytes += len;

                    if (downloadedBytes >= nextReport) {
                        nextReport += chunkSize;
                        stopped = listener.onProgress(downloadedBytes);
                    }
                }

                if (!stopped) {
                    stopped = listener.onProgress(downloadedBytes);
                }

                complete = !stopped;
            } finally {
                if (!complete) {
                    toFile.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
