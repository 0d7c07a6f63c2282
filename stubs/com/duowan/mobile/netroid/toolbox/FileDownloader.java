/* Stand-in for the netroid HTTP library: downloads URLs into files on its own threads,
 * reporting progress on the main looper. Written for this SDK, in stubs/. */
package com.duowan.mobile.netroid.toolbox;

import android.os.Handler;
import android.os.Looper;

import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.NetworkResponse;
import com.duowan.mobile.netroid.RequestQueue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class FileDownloader {

    private static final int TIMEOUT_MS = 20000;

    private final ExecutorService mExecutor;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /** queue is accepted but not used: downloads run on parallelTaskCount threads of their own. */
    public FileDownloader(RequestQueue queue, int parallelTaskCount) {
        // This stub ignores the queue and runs downloads on a thread pool of its own, whereas
        // netroid's downloader runs each download as a request through the RequestQueue it is
        // given.
        mExecutor = Executors.newFixedThreadPool(parallelTaskCount, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "netroid-download");
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    /** Queues a download of url into storeFilePath (overwritten); parent dirs are made. */
    public DownloadController add(String storeFilePath, String url, Listener<Void> listener) {
        final DownloadController controller = new DownloadController(storeFilePath, url, listener);
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                controller.download();
            }
        });
        return controller;
    }

    public class DownloadController {

        private final String mStoreFilePath;
        private final String mUrl;
        private final Listener<Void> mListener;
        private volatile boolean mDiscarded;
        private volatile boolean mDone;

        private DownloadController(String storeFilePath, String url, Listener<Void> listener) {
            mStoreFilePath = storeFilePath;
            mUrl = url;
            mListener = listener;
        }

        /** True from add() until the download ends or is discarded. */
        public boolean isDownloading() {
            return !mDone && !mDiscarded;
        }

        /** Stops the download (or keeps it from starting); the listener then gets onCancel(). */
        public void discard() {
            mDiscarded = true;
        }

        private void download() {
            NetroidError error = null;
            boolean completed = false;
            HttpURLConnection conn = null;
            try {
                if (!mDiscarded) {
                    conn = (HttpURLConnection) new URL(mUrl).openConnection();
                    conn.setConnectTimeout(TIMEOUT_MS);
                    conn.setReadTimeout(TIMEOUT_MS);
                    int status = conn.getResponseCode();
                    if (status >= 400) {
                        throw new NetroidError(new NetworkResponse(status, new byte[0], null));
                    }
                    completed = writeToFile(conn.getInputStream(), conn.getContentLengthLong());
                }
            } catch (IOException e) {
                error = new NetroidError(e);
            } catch (NetroidError e) {
                error = e;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
                mDone = true;
            }

            final NetroidError finalError = error;
            final boolean cancelled = error == null && !completed;
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (finalError != null) {
                        mListener.onError(finalError);
                    } else if (cancelled) {
                        mListener.onCancel();
                    } else {
                        mListener.onSuccess(null);
                    }
                    mListener.onFinish();
                }
            });
        }

        /** Copies in to the file, posting progress; false if stopped by discard(). */
        private boolean writeToFile(InputStream in, final long fileSize) throws IOException {
            File file = new File(mStoreFilePath);
            File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            OutputStream out = null;
            try {
                // The stub writes straight into the target file, starting from byte zero every
                // time, so a discarded download leaves a partial file; netroid's downloader can
                // instead resume a partly downloaded file on a later attempt.
                out = new FileOutputStream(file);
                byte[] buffer = new byte[16384];
                long downloaded = 0;
                while (true) {
                    if (mDiscarded) {
                        return false;
                    }
                    int n = in.read(buffer);
                    if (n == -1) {
                        return true;
                    }
                    out.write(buffer, 0, n);
                    downloaded += n;
                    final long finalDownloaded = downloaded;
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mListener.onProgressChange(fileSize, finalDownloaded);
                        }
                    });
                }
            } finally {
                in.close();
                if (out != null) {
                    out.close();
                }
            }
        }
    }
}
