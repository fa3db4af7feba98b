package com.mivorio.dev430593.app453820;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Service that downloads a file from a URI and saves it to the supplied path.
 */
public class FileDownloader extends IntentService
{
    /**
     * One listener per download. Its cancelled flag is set from other threads, and onProgress
     * reports it back to DownloadUtils.
     */
    final class ProgressListener implements DownloadUtils.Listener
    {
        boolean cancelled;
        private long totalBytes;
        private String uri;
        private Intent sourceIntent;

        ProgressListener(String uri, Intent sourceIntent)
        {
            this.uri = uri;
            this.sourceIntent = sourceIntent;
        }

        @Override
        public final int getProgressInterval()
        {
            // Reports every 5% of the total, but no more often than every 2 MiB (2097152 bytes).
            // For 100 MB that is every 5 MB; for 10 MB or an unknown total of 0, every 2 MiB.
            return Math.max((int)(this.totalBytes * 0.05D), 2097152);
        }

        @Override
        public final boolean onProgress(long progressBytes)
        {
            // Once cancelled, no further progress broadcasts are sent.
            if(!this.cancelled)
            {
                FileDownloader.this.broadcastProgress(this.uri, progressBytes, this.totalBytes, this.sourceIntent);
            }

            return this.cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes)
        {
            this.totalBytes = totalBytes;
        }
    }

    ProgressListener progressListener;

    /**
     * Downloads the file at the given URL.
     * @param abspath the destination absolute path of the file
     * @param acceptHeader the accept header to set in the request
     * @param overwrite true to overwrite an existing file, false to return a reference to the file
     * and do not overwrite.
     * @return A File reference to the path if the request succeeded, or null if the request failed.
     */
    private File downloadFile(String httpUrl, String abspath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes, boolean overwrite, Intent requestIntent)
    {
        File result = null;

        if(httpUrl != null && abspath != null)
        {
            File file = new File(abspath);

            if(file.isDirectory())
            {
                // A directory destination gets a file name guessed from the URL.
                String filename = URLUtil.guessFileName(httpUrl, null, null);

                if(filename == null)
                {
                    throw new IllegalArgumentException(this.getString(R.string.unable_to_determine_filename));
                }

                file = new File(file, filename);
            }

            // An existing file is returned without any network access or Wi-Fi lock, and
            // onHandleIntent then reports it as a success.
            if(!overwrite && file.exists())
            {
                result = file;
            }
            else
            {
                // Keeps Wi-Fi awake for the length of the download. It is created from the
                // application context rather than the service.
                @SuppressLint("WifiManagerPotentialLeak") final WifiManager.WifiLock wifiLock =
                        ((WifiManager)this.getApplicationContext().
                                getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL,
                                "Example-FileDownloader");

                try
                {
                    if(wifiLock != null)
                    {
                        // Not reference counted, so a single release frees it.
                        wifiLock.setReferenceCounted(false);

                        try
                        {
                            wifiLock.acquire();
                        }
                        catch(UnsupportedOperationException e)
                        {
                            // If acquiring fails, the error is only logged and the download goes
                            // ahead without the lock.
                            e.printStackTrace();
                        }
                    }

                    broadcastDownloading(httpUrl, file.getAbsolutePath(), requestIntent);

                    // Gets its own copy of the request intent for progress broadcasts.
                    progressListener = new ProgressListener(httpUrl, new Intent(requestIntent));

                    if(httpUrl == null)
                    {
                        throw new IllegalArgumentException("spec cannot be null");
                    }

                    HttpURLConnection connection = DownloadUtils.openConnection(httpUrl, acceptHeader, null, 30000, 60000);

                    if(connection != null)
                    {
                        if(unacceptableMimeTypes == null || DownloadUtils.hasContentType(connection, unacceptableMimeTypes) == false)
                        {
                            DownloadUtils.downloadToFile(connection, file, progressListener);
                        }
                        else
                        {
                            // FileNotFoundException is an IOException, so this ends in the catch
                            // below: an error broadcast and a null result.
                            throw new FileNotFoundException("Unacceptable content-type.");
                        }
                    }

                    result = file;
                }
                catch(IOException e)
                {
                    e.printStackTrace();

                    // Any I/O failure leaves result null, so onHandleIntent sends no success
                    // broadcast.
                    this.broadcastError(httpUrl, e.getMessage(), requestIntent);
                }
                finally
                {
                    if(wifiLock != null)
                    {
                        // isHeld guards the case where acquire failed or was never called.
                        if(wifiLock.isHeld())
                        {
                            wifiLock.release();
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Broadcasts a cancel event.
     *
     * @param uri the uri of the download being cancelled
     */
    private void broadcastCancelled(String uri, Intent requestIntent)
    {
        Intent localIntent = new Intent();

        localIntent.setAction(BROADCAST_ACTION_CANCELLED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if(requestIntent != null)
        {
            localIntent.putExtras(requestIntent);
        }

        // Put after the copied request extras, so this value replaces any same key the request
        // carried. The other broadcasts follow the same order.
        localIntent.putExtra(EXTRA_FROM_URI, uri);

        //noinspection ConstantConditions
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Broadcasts an error event.
     *
     * @param uri the uri of the error
     * @param errorMessage the message of the error
     */
    private void broadcastError(String uri, String errorMessage, Intent requestIntent)
    {
        Intent localIntent = new Intent();

        localIntent.setAction(ACTION_BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if(requestIntent != null)
        {
            localIntent.putExtras(requestIntent);
        }

        localIntent.putExtra(EXTRA_FROM_URI, uri);
        localIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);

        //noinspection ConstantConditions
        broadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastDownloading(String uri, String absolutePath, Intent requestIntent)
    {
        Intent localIntent = new Intent();

        localIntent.setAction(BROADCAST_ACTION_DOWNLOADING);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if(requestIntent != null)
        {
            localIntent.putExtras(requestIntent.getExtras());
        }

        localIntent.putExtra(EXTRA_FROM_URI, uri);
        localIntent.putExtra(EXTRA_TO_PATH, absolutePath);

        //noinspection ConstantConditions
        broadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastProgress(String uri, long progressBytes, long totalBytes, Intent requestIntent)
    {
        Intent localIntent = new Intent();

        localIntent.setAction(BROADCAST_ACTION_PROGRESS);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if(requestIntent != null)
        {
            localIntent.putExtras(requestIntent.getExtras());
        }

        localIntent.putExtra(EXTRA_FROM_URI, uri);
        localIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        localIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);

        //noinspection ConstantConditions
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Broadcasts a success event.
     *
     * @param uri the uri that was downloaded
     * @param filePath the absolute file path
     */
    private void broadcastSuccess(String uri, String filePath, Intent requestIntent)
    {
        Intent localIntent = new Intent();

        localIntent.setAction(BROADCAST_ACTION_DOWNLOADED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if(requestIntent != null)
        {
            localIntent.putExtras(requestIntent.getExtras());
        }

        localIntent.putExtra(EXTRA_FROM_URI, uri);
        localIntent.putExtra(EXTRA_TO_PATH, filePath);

        //noinspection ConstantConditions
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * true to stop downloading and return null result if possible.
     * Intentionally declared volatile.
     */
    private volatile boolean cancelled;

    /**
     * The current uri being downloaded. Used to associate cancel requests
     * with downloads. Intentionally declared volatile.
     */
    private volatile String downloadUri;

    /**
     * We use LocalBroadcastManager to send communication between this service
     * and relevant activities and fragments.
     */
    LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Local broadcasts stay inside this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Marks both flags so a running download stops reporting progress and ends as cancelled,
        // not as a success.
        this.cancelled = true;

        if(this.progressListener != null)
        {
            this.progressListener.cancelled = true;
        }

        super.onDestroy();
    }

    /**
     * Creates the service with a named worker thread.
     */
    public FileDownloader()
    {
        super("FileDownloader");
    }

    /**
     * Downloads the file requested by intent in the background.
     * @param intent the download request
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A cancel request was handled in onStartCommand; it is queued only so that the service
        // stops after it, and is not a download.
        if(ACTION_CANCEL.equals(intent.getAction()))
        {
            return;
        }

        // IntentService handles one intent at a time on its worker thread. downloadUri and
        // timestamp are volatile because onStartCommand reads them on the main thread.
        FileDownloader.this.downloadUri = intent.getStringExtra(FileDownloader.EXTRA_FROM_URI);

        timestamp = intent.getLongExtra(FileDownloader.EXTRA_TIMESTAMP, 0L);

        final String toPath = intent.getStringExtra(FileDownloader.EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(FileDownloader.EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes =
                intent.getStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwriting is the default when the extra is absent.
        final boolean overwrite = intent.getBooleanExtra(FileDownloader.EXTRA_OVERWRITE, true);

        if(FileDownloader.this.downloadUri != null && toPath != null)
        {
            File file = FileDownloader.this.
                    downloadFile(FileDownloader.this.downloadUri, toPath, acceptHeader, unacceptableMimeTypes,
                            overwrite, intent);

            // Cancellation is checked first, so a cancelled download reports cancelled even if a
            // file came back.
            if(FileDownloader.this.cancelled)
            {
                FileDownloader.this.broadcastCancelled(FileDownloader.this.downloadUri,
                        intent);
            }
            else if(file != null)
            {
                FileDownloader.this.broadcastSuccess(FileDownloader.this.downloadUri,
                        file.getAbsolutePath(), intent);
            }
        }
        else
        {
            // A missing URI or destination path is reported as an error; nothing is downloaded.
            FileDownloader.this.broadcastError(FileDownloader.this.downloadUri,
                    FileDownloader.this.getString(R.string.error_invalid_parameters), intent);
        }
    }

    /*
     * Timestamp of the current download request; cancel requests with an earlier timestamp are ignored.
     */
    private volatile long timestamp;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Cancel requests are handled here on the main thread. Queued through onHandleIntent, they
        // would wait until the running download finished.
        if(intent != null)
        {
            final String action = intent.getAction();

            if(action != null && action.equals(ACTION_CANCEL))
            {
                final String uri = intent.getStringExtra(FileDownloader.EXTRA_FROM_URI);

                final long timestamp = intent.getLongExtra(FileDownloader.EXTRA_TIMESTAMP, 0L);
                // A timestamp of 0 on either side counts as unknown and is accepted. Otherwise the
                // cancel must not be older than the current request.
                boolean timestampOk = (timestamp == 0L || this.timestamp == 0L || timestamp >= this.timestamp);

                // A null URI cancels whatever is running; an empty URI never matches.
                if(uri == null || (uri.length() > 0 && uri.equals(this.downloadUri) && timestampOk))
                {
                    this.cancelled = true;

                    if(this.progressListener != null)
                    {
                        this.progressListener.cancelled = true;
                    }

                    FileDownloader.this.broadcastCancelled(FileDownloader.this.downloadUri,
                            intent);

                    FileDownloader.this.stopSelf();
                }
            }
        }

        // Every intent, including cancel requests, is still passed on to IntentService's queue.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Action name to use for cancel actions.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev430593.app453820.FileDownloader.action.CANCEL";

    /**
     * Broadcast action sent when a download starts.
     */
    public static final String BROADCAST_ACTION_DOWNLOADING = "com.mivorio.dev430593.app453820.FileDownloader.broadcast.DOWNLOADING";

    /**
     * Broadcast action for download progress.
     */
    public static final String BROADCAST_ACTION_PROGRESS = "com.mivorio.dev430593.app453820.FileDownloader.broadcast.PROGRESS";

    /**
     * Broadcast action for download success. This is broadcast by FileDownloader.
     */
    public static final String BROADCAST_ACTION_DOWNLOADED = "com.mivorio.dev430593.app453820.FileDownloader.broadcast.DOWNLOADED";

    /**
     * Broadcast action for download errors. This is broadcast by FileDownloader.
     */
    public static final String ACTION_BROADCAST_ERROR = "com.mivorio.dev430593.app453820.FileDownloader.broadcast.ERROR";

    /**
     * Broadcast action for cancelled. This is broadcast by FileDownloader.
     */
    public static final String BROADCAST_ACTION_CANCELLED = "com.mivorio.dev430593.app453820.FileDownloader.broadcast.CANCELLED";

    /**
     * Extra key used for the uri.
     */
    public static final String EXTRA_FROM_URI = "com.mivorio.dev430593.app453820.extra.FROM_URI";

    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev430593.app453820.extra.PROGRESS_BYTES";

    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev430593.app453820.extra.TOTAL_BYTES";

    /**
     * Extra key used for the absolute path of the to file.
     */
    public static final String EXTRA_TO_PATH = "com.mivorio.dev430593.app453820.extra.TO_PATH";

    /**
     * Extra key used for the accept header attribute.
     */
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev430593.app453820.extra.ACCEPT_HEADER";

    /**
     * Extra key used for the unacceptable mime types attribute.
     */
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "com.mivorio.dev430593.app453820.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * Extra key used for the overwrite boolean value.
     */
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev430593.app453820.extra.OVERWRITE";

    /**
     * Extra key used for an error message on broadcast.
     */
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE";

    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev430593.app453820.extra.TIMESTAMP";
}
