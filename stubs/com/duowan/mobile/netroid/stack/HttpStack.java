/* Stand-in for the netroid HTTP library: opens the HTTP connection for a request.
 * Written for this SDK, in stubs/. */
package com.duowan.mobile.netroid.stack;

import com.duowan.mobile.netroid.AuthFailureError;
import com.duowan.mobile.netroid.Request;

import java.io.IOException;
import java.net.HttpURLConnection;

public interface HttpStack {

    /** Sends the request (headers and body); the caller reads the answer and disconnects. */
    HttpURLConnection performRequest(Request<?> request) throws IOException, AuthFailureError;
}
