/* Stand-in for the netroid HTTP library: runs one request and returns the answer.
 * Written for this SDK, in stubs/. */
package com.duowan.mobile.netroid;

public interface Network {

    /** Blocks; throws for a failed connection or a status >= 400. */
    NetworkResponse performRequest(Request<?> request) throws NetroidError;
}
