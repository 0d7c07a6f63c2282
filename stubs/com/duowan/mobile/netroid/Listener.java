/* Stand-in for the netroid HTTP library: result callbacks of a request or download.
 * Written for this SDK, in stubs/. */
package com.duowan.mobile.netroid;

public abstract class Listener<T> {

    public abstract void onSuccess(T response);

    public void onError(NetroidError error) {
    }

    public void onCancel() {
    }

    public void onProgressChange(long fileSize, long downloadedSize) {
    }

    /** Called after any of onSuccess, onError or onCancel. */
    public void onFinish() {
    }
}
