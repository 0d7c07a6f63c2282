/* Stand-in for the netroid HTTP library: a failed request.
 * Written for this SDK, in stubs/. */
package com.duowan.mobile.netroid;

public class NetroidError extends Exception {

    /** The server's answer when it replied with an error status, else null. */
    public final NetworkResponse networkResponse;

    public NetroidError(String message) {
        super(message);
        networkResponse = null;
    }

    public NetroidError(Throwable cause) {
        super(cause);
        networkResponse = null;
    }

    public NetroidError(NetworkResponse response) {
        super("HTTP status " + response.statusCode);
        networkResponse = response;
    }
}
