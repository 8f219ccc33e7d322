/*
 * Stand-in for the device's DownloadManager (tests and the start only; Robolectric's own never
 * downloads). Each request's URI is fetched with its headers into its destination file; the
 * download's status, reason, sizes, URI and file name are kept for query(), ACTION_DOWNLOAD_COMPLETE
 * is broadcast at the end, and remove() drops the download and its file.
 */
package standin;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Pair;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(DownloadManager.class)
public class DownloadManagerStandIn {
    private static final Map<Long, Download> sDownloads = new ConcurrentHashMap<>();
    private static final AtomicLong sNextId = new AtomicLong(1);

    private static final class Download {
        final Uri mUri;
        final File mFile;
        volatile int mStatus = DownloadManager.STATUS_PENDING;
        volatile int mReason = 0;
        volatile long mBytesSoFar = 0;
        volatile long mTotalBytes = -1;

        Download(Uri uri, File file) {
            mUri = uri;
            mFile = file;
        }
    }

    @Implementation
    protected long enqueue(DownloadManager.Request request) {
        Uri uri = field(request, "mUri");
        // A request without a destination leaves this null, so enqueue throws, whereas Android
        // would download into its own cache.
        Uri destination = field(request, "mDestinationUri");
        List<Pair<String, String>> headers = field(request, "mRequestHeaders");
        long id = sNextId.getAndIncrement();
        Download download = new Download(uri, new File(destination.getPath()));
        sDownloads.put(id, download);
        Context context = RuntimeEnvironment.getApplication();
        new Thread(() -> {
            fetch(download, headers);
            context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .setPackage(context.getPackageName())
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        }, "download-" + id).start();
        return id;
    }

    @Implementation
    protected Cursor query(DownloadManager.Query query) {
        // Only the id filter is applied here; a status filter set with setFilterByStatus is
        // ignored. The cursor has only these seven columns, without COLUMN_LOCAL_URI, COLUMN_TITLE
        // and the other columns Android supplies.
        long[] ids = field(query, "mIds");
        MatrixCursor cursor = new MatrixCursor(new String[]{DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS,
                DownloadManager.COLUMN_REASON, DownloadManager.COLUMN_LOCAL_FILENAME,
                DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_TOTAL_SIZE_BYTES,
                DownloadManager.COLUMN_URI});
        for (Map.Entry<Long, Download> entry : sDownloads.entrySet()) {
            if (ids == null || contains(ids, entry.getKey())) {
                Download d = entry.getValue();
                cursor.addRow(new Object[]{entry.getKey(), d.mStatus, d.mReason, d.mFile.getPath(),
                        d.mBytesSoFar, d.mTotalBytes, d.mUri.toString()});
            }
        }
        return cursor;
    }

    @Implementation
    protected int remove(long... ids) {
        int removed = 0;
        for (long id : ids) {
            // A fetch that is still running is not stopped: it carries on and still broadcasts
            // completion, whereas Android cancels the download.
            Download download = sDownloads.remove(id);
            if (download != null) {
                download.mFile.delete();
                removed++;
            }
        }
        return removed;
    }

    @Resetter
    public static void reset() {
        sDownloads.clear();
    }

    private static void fetch(Download download, List<Pair<String, String>> headers) {
        download.mStatus = DownloadManager.STATUS_RUNNING;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(download.mUri.toString()).openConnection();
            for (Pair<String, String> header : headers) {
                connection.setRequestProperty(header.first, header.second);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                download.mReason = code;
                download.mStatus = DownloadManager.STATUS_FAILED;
                return;
            }
            download.mTotalBytes = connection.getContentLengthLong();
            download.mFile.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(download.mFile)) {
                byte[] buffer = new byte[8192];
                for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
                    out.write(buffer, 0, read);
                    download.mBytesSoFar += read;
                }
            }
            download.mStatus = DownloadManager.STATUS_SUCCESSFUL;
        } catch (IOException e) {
            // Any I/O error fails the download at once, whereas Android may pause it and retry
            // first.
            download.mReason = DownloadManager.ERROR_HTTP_DATA_ERROR;
            download.mStatus = DownloadManager.STATUS_FAILED;
        }
    }

    private static boolean contains(long[] ids, long id) {
        for (long candidate : ids) {
            if (candidate == id) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object object, String name) {
        try {
            Field field = object.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(object);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
