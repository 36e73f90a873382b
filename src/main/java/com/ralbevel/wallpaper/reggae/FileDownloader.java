/*
 * Runs queued download requests on a background worker, saving the content at a URI to a file and
 * announcing each stage as a local broadcast that carries the request's own extras. onStartCommand
 * handles CANCEL intents at once on the main thread by raising the service flag and the active
 * reporter's flag. onHandleIntent takes the other requests one at a time and calls downloadFile.
 * downloadFile picks the target file, holds a wifi lock and hands a fresh ProgressReporter to
 * HttpDownloader. The reporter sends PROGRESS broadcasts and passes the cancel flag back on each
 * report. onHandleIntent then sends CANCELLED, DOWNLOADED or ERROR.
 */
package com.ralbevel.wallpaper.reggae;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Set by a matching CANCEL or by onDestroy. onHandleIntent reads it after downloadFile returns
     * to choose the CANCELLED broadcast.
     */
    private volatile boolean cancelled;
    /**
     * URI of the request the worker is handling, kept in a field so a CANCEL arriving on the main
     * thread can compare against it.
     */
    private volatile String currentUri;

    /**
     * TIMESTAMP extra of the current request, 0 when absent. A CANCEL stamped earlier than this is
     * ignored.
     */
    private volatile long requestTimestamp;

    // Volatile because a cancel on the main thread reaches it while the worker downloads.
    volatile ProgressReporter reporter;
    /**
     * Set in onCreate; every broadcast goes through it, so the messages stay within this app's
     * process.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Bridges HttpDownloader callbacks to PROGRESS broadcasts and carries one download's cancel
     * flag.
     */
    private final class ProgressReporter implements HttpDownloader.ProgressListener {
        private Intent originalIntent;
        private String fromUri;
        /**
         * Stays 0 until HttpDownloader calls setTotalBytes.
         */
        private long totalBytes;

        /**
         * Per-download flag, raised from the main thread by a CANCEL or by onDestroy.
         */
        volatile boolean cancelled;

        ProgressReporter(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        /**
         * Worked values: a 100 MB total gives 5% = 5 MB, which is above the floor and is used. A
         * 10 MB total gives about 0.5 MB, so the 2 MB floor wins. While totalBytes is still 0 the
         * result is 2 MB.
         */
        @Override
        public final int getChunkSize() {
            // Report progress every 5% of the total size, but at least every 2 MB
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        /**
         * Returns the cancel flag to HttpDownloader after each chunk. Once cancelled, no further
         * PROGRESS broadcast is sent.
         */
        @Override
        public final boolean onProgress(long downloadedBytes) {
            // A cancel that came before this reporter was set counts too.
            if (FileDownloader.this.cancelled) {
                cancelled = true;
            }
            if (!cancelled) {
                sendProgressBroadcast(fromUri, downloadedBytes, totalBytes, originalIntent);
            }

            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file after a download, or the existing file when overwriting is off. It
     * returns null when either argument is null or an IOException occurs, having already sent
     * ERROR for the exception. A directory target whose name can't be guessed throws
     * IllegalArgumentException.
     */
    private File downloadFile(String fromUriString, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if (fromUriString != null && toPath != null) {
            File toFile = new File(toPath);

            // When the target is a directory, the file inside it is named from the URI.
            if (toFile.isDirectory()) {
                // Try to find an appropriate file name from the URI being downloaded
                String localFileName = URLUtil.guessFileName(fromUriString, null, null);

                if (localFileName == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                } else {
                    // Use the determined file name
                    toFile = new File(toFile, localFileName);
                }
            }

            // A kept file is returned without sending DOWNLOADING, so onHandleIntent reports it as
            // DOWNLOADED straight away.
            if (!overwrite && toFile.exists()) {
                // We didn't overwrite an existing file and a file exists at the given path so we assume
                // that's what we want and return it
                return toFile;
            }

            // Hold a wifi lock so the connection stays up while downloading in background
            WifiManager.WifiLock wl = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                    .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

            if (wl != null) {
                // Not reference counted, so the single release in the finally block frees the lock
                // however many times it was acquired.
                wl.setReferenceCounted(false);
                try {
                    wl.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            try {
                String localFilePath = toFile.getAbsolutePath();

                sendBeforeDownloadBroadcast(fromUriString, localFilePath, originalIntent);

                // A new reporter is created for each download, so a CANCEL reaches only the
                // download now running. It gets a copy of the request intent for its broadcasts.
                reporter = new ProgressReporter(fromUriString, new Intent(originalIntent));
                HttpDownloader.download(fromUriString, toFile, acceptHeader, unacceptableMimeTypes, reporter);

                return toFile;
            } catch (IOException e) {
                e.printStackTrace();
                
                sendErrorBroadcast(fromUriString, e.getMessage(), originalIntent);
            } finally {
                // Released only if held, since acquire may have failed above.
                if (wl != null && wl.isHeld()) {
                    wl.release();
                }
            }
        }

        return null;
    }

    /**
     * Each send method copies the request's extras first and then puts its own. A FROM_URI or
     * TO_PATH already in the request is therefore overwritten by the values used here.
     */
    private void sendBeforeDownloadBroadcast(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.ralbevel.wallpaper.reggae.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }

        intent.putExtra("com.ralbevel.wallpaper.reggae.extra.FROM_URI", fromUri);
        intent.putExtra("com.ralbevel.wallpaper.reggae.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(intent);
    }

    private void sendCancelledBroadcast(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.ralbevel.wallpaper.reggae.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null && originalIntent.getExtras() != null) {
            intent.putExtras(originalIntent.getExtras());
        }

        intent.putExtra("com.ralbevel.wallpaper.reggae.extra.FROM_URI", fromUri);

        broadcastManager.sendBroadcast(intent);
    }

    private void sendErrorBroadcast(String fromUri, String errorMsg, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.ralbevel.wallpaper.reggae.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null && originalIntent.getExtras() != null) {
            intent.putExtras(originalIntent.getExtras());
        }

        intent.putExtra("com.ralbevel.wallpaper.reggae.extra.FROM_URI", fromUri);
        intent.putExtra("com.ralbevel.wallpaper.reggae.extra.ERROR_MESSAGE", errorMsg);

        broadcastManager.sendBroadcast(intent);
    }

    private void sendFileDownloadedBroadcast(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.ralbevel.wallpaper.reggae.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }

        intent.putExtra("com.ralbevel.wallpaper.reggae.extra.FROM_URI", fromUri);
        intent.putExtra("com.ralbevel.wallpaper.reggae.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(intent);
    }

    private void sendProgressBroadcast(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.ralbevel.wallpaper.reggae.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }

        intent.putExtra("com.ralbevel.wallpaper.reggae.extra.FROM_URI", fromUri);
        intent.putExtra("com.ralbevel.wallpaper.reggae.extra.PROGRESS_BYTES", progressBytes);
        intent.putExtra("com.ralbevel.wallpaper.reggae.extra.TOTAL_BYTES", totalBytes);

        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before any request is handled, as every send method uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Raising both flags makes a running download see the cancel at its next progress report.
        cancelled = true;
        if (reporter != null) {
            reporter.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL was handled in onStartCommand and is queued only so that its start ends here.
        if ("com.ralbevel.wallpaper.reggae.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // Stored in fields rather than locals so onStartCommand can match CANCELs against the
        // running request.
        currentUri = intent.getStringExtra("com.ralbevel.wallpaper.reggae.extra.FROM_URI");
        requestTimestamp = intent.getLongExtra("com.ralbevel.wallpaper.reggae.extra.TIMESTAMP", 0);

        String toPath = intent.getStringExtra("com.ralbevel.wallpaper.reggae.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.ralbevel.wallpaper.reggae.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.ralbevel.wallpaper.reggae.extra.UNACCEPTABLE_MIME_TYPES");
        // Without this extra an existing file is downloaded again.
        boolean overwrite = intent.getBooleanExtra("com.ralbevel.wallpaper.reggae.extra.OVERWRITE", true);

        if (currentUri != null && toPath != null) {
            File dlToFile = downloadFile(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

            // Checked before the result, so a cancelled request sends CANCELLED even if a file
            // came back.
            if (cancelled) {
                sendCancelledBroadcast(currentUri, intent);
            } else if (dlToFile != null) {
                sendFileDownloadedBroadcast(currentUri, dlToFile.getAbsolutePath(), intent);
            }
        } else {
            // Sent when the URI or the path is missing; the FROM_URI it carries may be null.
            sendErrorBroadcast(currentUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (action != null) {
                if (action.equals("com.ralbevel.wallpaper.reggae.FileDownloader.action.CANCEL")) {
                    String intentFromUri = intent.getStringExtra("com.ralbevel.wallpaper.reggae.extra.FROM_URI");
                    long timestamp = intent.getLongExtra("com.ralbevel.wallpaper.reggae.extra.TIMESTAMP", 0);
                    boolean ok = true;

                    // Example: a CANCEL stamped 100 against a request stamped 200 was meant for an
                    // older request and is ignored. If either stamp is 0, the check is skipped.
                    if (timestamp != 0 && requestTimestamp != 0 && timestamp < requestTimestamp) {
                        ok = false;
                    }

                    // A null FROM_URI cancels whatever is running. An empty string matches
                    // nothing, and any other URI must equal the current one and pass the timestamp
                    // check.
                    if (intentFromUri == null || (intentFromUri.length() > 0 && intentFromUri.equals(currentUri) && ok)) {
                        // We're either cancelling all downloads or the current one has matched
                        cancelled = true;
                        if (reporter != null) {
                            reporter.cancelled = true;
                        }

                        // onHandleIntent sends CANCELLED once the running download has stopped.
                        stopSelf();
                    }
                }
            }
        }

        // The intent is always passed on to the base class, so it is also queued for
        // onHandleIntent, which skips a CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
