/*
 * Downloads a url on OkHttp's worker thread with the application's shared client. The body goes to
 * a .part file beside the target, which is renamed to the target only after the whole body is
 * read. OnDownloadListener hears of progress, success and failure, with exactly one of success or
 * failure per call. An invalid url fails at once on the caller's thread; every other report comes
 * from the worker thread. getTargetFile gives callers the path, built from external storage,
 * saveDir and the url's last path segment.
 */
package com.jaltevel.smartview.utils;

import android.os.Environment;
import android.util.Log;

import com.MyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads a file with the shared client (so the session cookie is sent) into
 * external storage / saveDir, under the last segment of the url (ActivityVedios plays
 * external storage / vedioName, the last segment of its url, with saveDir "").
 */
public class DownloadUtil {
    private static final String TAG = "DownloadUtil";
    private static DownloadUtil downloadUtil;

    public interface OnDownloadListener {
        void onDownloadSuccess();

        /** progress in percent, 0-100. */
        void onDownloading(int progress);

        void onDownloadFailed();
    }

    /**
     * Lazily created singleton; synchronized so two threads can't create two instances.
     */
    public static synchronized DownloadUtil get() {
        if (downloadUtil == null) {
            downloadUtil = new DownloadUtil();
        }
        return downloadUtil;
    }

    private DownloadUtil() {
    }

    /** The file a download of url into saveDir is written to. */
    public static File getTargetFile(String url, String saveDir) {
        // A null saveDir is treated as empty, which puts the file directly in external storage.
        File dir = new File(Environment.getExternalStorageDirectory(), saveDir == null ? "" : saveDir);
        return new File(dir, getNameFromUrl(url));
    }

    private static String getNameFromUrl(String url) {
        HttpUrl u = HttpUrl.parse(url);
        if (u != null && u.pathSize() > 0) {
            String last = u.pathSegments().get(u.pathSize() - 1);
            if (!last.isEmpty()) return last;
        }
        return url.substring(url.lastIndexOf('/') + 1);
    }

    public void download(final String url, final String saveDir, final OnDownloadListener listener) {
        // An invalid url fails immediately on the caller's thread, without sending a request.
        if (url == null || HttpUrl.parse(url) == null) {
            listener.onDownloadFailed();
            return;
        }
        Request request = new Request.Builder().url(url).build();
        MyApplication.getOkHttpClientInstance().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.v(TAG, "download failed: " + e.getMessage());
                listener.onDownloadFailed();
            }

            @Override
            public void onResponse(Call call, Response response) {
                File file = getTargetFile(url, saveDir);
                // Writing to a temporary file means a half-downloaded body never sits under the
                // target name.
                File tmp = new File(file.getPath() + ".part");
                InputStream is = null;
                FileOutputStream fos = null;
                boolean ok = false;
                try {
                    if (!response.isSuccessful() || response.body() == null) {
                        throw new IOException("http " + response.code());
                    }
                    File dir = file.getParentFile();
                    if (dir != null && !dir.exists()) dir.mkdirs();
                    is = response.body().byteStream();
                    // contentLength is -1 when unknown; then no progress is reported until the
                    // final 100.
                    long total = response.body().contentLength();
                    fos = new FileOutputStream(tmp);
                    byte[] buf = new byte[8192];
                    long sum = 0;
                    int len;
                    int last = -1;
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                        sum += len;
                        if (total > 0) {
                            // Percent of bytes so far; for example, 4096 of 16384 bytes gives 25.
                            // Only changed values are reported, so each percent is sent at most
                            // once.
                            int progress = (int) (sum * 100 / total);
                            if (progress != last) {
                                last = progress;
                                listener.onDownloading(progress);
                            }
                        }
                    }
                    fos.flush();
                    fos.close();
                    fos = null;
                    // The old target is removed before the rename; a failed rename is treated as
                    // an error.
                    if (file.exists()) file.delete();
                    ok = tmp.renameTo(file);
                    if (!ok) throw new IOException("cannot write " + file);
                    // Ensures a final 100 when the length was unknown or the byte count never
                    // matched it.
                    if (last != 100) listener.onDownloading(100);
                } catch (Exception e) {
                    Log.v(TAG, "download failed: " + e.getMessage());
                    // Any failure discards the partial file.
                    tmp.delete();
                } finally {
                    try {
                        if (is != null) is.close();
                    } catch (IOException ignored) {
                    }
                    try {
                        if (fos != null) fos.close();
                    } catch (IOException ignored) {
                    }
                    // Closing the response releases its connection even when the body was never
                    // read.
                    response.close();
                }
                // Reported after the streams are closed, so the file is complete when success
                // arrives.
                if (ok) {
                    listener.onDownloadSuccess();
                } else {
                    listener.onDownloadFailed();
                }
            }
        });
    }
}
