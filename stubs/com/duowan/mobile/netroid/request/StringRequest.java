/* Stand-in for the netroid HTTP library: request whose answer is the body as a String.
 * Written for this SDK, in stubs/. */
package com.duowan.mobile.netroid.request;

import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.NetworkResponse;
import com.duowan.mobile.netroid.Request;

import java.io.UnsupportedEncodingException;

public class StringRequest extends Request<String> {

    /** method: 0 = GET, 1 = POST (the params from getParams() form the body). */
    public StringRequest(int method, String url, Listener<String> listener) {
        super(method, url, listener);
    }

    @Override
    protected String parseResponse(NetworkResponse response) throws NetroidError {
        try {
            return new String(response.data, response.charset);
        } catch (UnsupportedEncodingException e) {
            throw new NetroidError(e);
        }
    }
}
