/* Stand-in for the netroid HTTP library: request whose answer is parsed as a JSONObject.
 * Written for this SDK, in stubs/. */
package com.duowan.mobile.netroid.request;

import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.NetworkResponse;
import com.duowan.mobile.netroid.Request;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;

public class JsonObjectRequest extends Request<JSONObject> {

    private final JSONObject mJsonRequest;

    /** A GET when jsonRequest is null, else a POST with the JSON as body. */
    public JsonObjectRequest(String url, JSONObject jsonRequest, Listener<JSONObject> listener) {
        super(jsonRequest == null ? GET : POST, url, listener);
        mJsonRequest = jsonRequest;
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=UTF-8";
    }

    @Override
    public byte[] getBody() {
        if (mJsonRequest == null) {
            return null;
        }
        try {
            return mJsonRequest.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected JSONObject parseResponse(NetworkResponse response) throws NetroidError {
        try {
            return new JSONObject(new String(response.data, response.charset));
        } catch (UnsupportedEncodingException e) {
            throw new NetroidError(e);
        } catch (JSONException e) {
            throw new NetroidError(e);
        }
    }
}
