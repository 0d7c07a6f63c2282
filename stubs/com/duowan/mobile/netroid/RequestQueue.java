/* Stand-in for the netroid HTTP library: worker threads that run queued requests and
 * report to their listeners on the main looper. Written for this SDK, in stubs/. */
package com.duowan.mobile.netroid;

import android.os.Handler;
import android.os.Looper;

import com.duowan.mobile.netroid.cache.DiskCache;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class RequestQueue {

    private final Network mNetwork;
    private final int mThreadPoolSize;
    private final BlockingQueue<Request<?>> mQueue = new LinkedBlockingQueue<Request<?>>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mStarted;

    /** cache is accepted but not used: nothing is cached. */
    public RequestQueue(Network network, int threadPoolSize, DiskCache cache) {
        mNetwork = network;
        mThreadPoolSize = threadPoolSize;
    }

    /** Starts the daemon worker threads (once). */
    public synchronized void start() {
        if (mStarted) {
            return;
        }
        mStarted = true;
        for (int i = 0; i < mThreadPoolSize; i++) {
            Thread worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    workLoop();
                }
            }, "netroid-" + i);
            worker.setDaemon(true);
            worker.start();
        }
    }

    /** Queues the request; it runs once start() has been called. */
    public void add(Request<?> request) {
        mQueue.add(request);
    }

    private void workLoop() {
        while (true) {
            Request<?> request;
            try {
                request = mQueue.take();
            } catch (InterruptedException e) {
                return;
            }
            perform(request);
        }
    }

    private <T> void perform(Request<T> request) {
        T result = null;
        NetroidError error = null;
        try {
            result = request.parseResponse(mNetwork.performRequest(request));
        } catch (NetroidError e) {
            error = e;
        } catch (RuntimeException e) {
            error = new NetroidError(e);
        }
        final Listener<T> listener = request.getListener();
        final T finalResult = result;
        final NetroidError finalError = error;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (finalError != null) {
                    listener.onError(finalError);
                } else {
                    listener.onSuccess(finalResult);
                }
                listener.onFinish();
            }
        });
    }
}
