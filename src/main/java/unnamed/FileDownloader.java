/*
 * Fetches a URL synchronously with HttpURLConnection, reading the body into memory in 8 KB chunks.
 * Progress, success and failure are reported through the Callback. A static volatile flag, shared
 * by every instance, lets another thread stop the read. download clears that flag at the start, so
 * a cancel issued before a download begins has no effect on it.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Downloads one URL into memory on the calling thread. */
public class FileDownloader {

    public interface Callback {
        void onSuccess(DownloadResponse response);

        void onFailure(int statusCode, String message);

        void onProgress(long sent, long total, boolean upload);
    }

    /**
     * Static, so one cancel stops whichever download is running, whatever instance started it.
     */
    private static volatile boolean cancelled;

    /** Stops the running download; its callback gets onFailure. */
    public static void cancel() {
        cancelled = true;
    }

    public void download(String url, Callback callback) {
        cancelled = false;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            int code = connection.getResponseCode();
            // Any code other than 200, such as 204 or 404, ends in onFailure with that code and
            // the server's message.
            if (code != HttpURLConnection.HTTP_OK) {
                callback.onFailure(code, connection.getResponseMessage());
                return;
            }
            long total = connection.getContentLength();
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            long sent = 0;
            int n;
            while ((n = in.read(buffer)) != -1) {
                // The flag is only checked after each read returns, so a cancel takes effect once
                // the next chunk arrives; the bytes of that chunk are dropped.
                if (cancelled) {
                    in.close();
                    callback.onFailure(-1, "Cancelled");
                    return;
                }
                body.write(buffer, 0, n);
                sent += n;
                // an unknown length (-1) gives no progress
                if (total > 0) {
                    callback.onProgress(sent, total, false);
                }
            }
            in.close();
            callback.onSuccess(new DownloadResponse(body.toByteArray()));
        } catch (IOException e) {
            // Connection and read errors report -1 with the exception's message, which can be
            // null.
            callback.onFailure(-1, e.getMessage());
        } finally {
            // The finally block runs on every exit, including the early returns, so the connection
            // is always disconnected.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
