/* Stand-in for the netroid HTTP library: error a request may throw while building its body.
 * Written for this SDK, in stubs/. */
package com.duowan.mobile.netroid;

public class AuthFailureError extends NetroidError {

    public AuthFailureError(String message) {
        super(message);
    }
}
