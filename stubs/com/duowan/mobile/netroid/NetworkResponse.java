/* Stand-in for the netroid HTTP library: status and body of a server answer.
 * Written for this SDK, in stubs/. */
package com.duowan.mobile.netroid;

public class NetworkResponse {

    public final int statusCode;
    public final byte[] data;
    /** Charset of the body: from the Content-Type header, else the network's default. */
    public final String charset;

    public NetworkResponse(int statusCode, byte[] data, String charset) {
        this.statusCode = statusCode;
        this.data = data;
        this.charset = charset;
    }
}
