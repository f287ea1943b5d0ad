package com.network.api;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

/**
 * Hands the whole NetworkResponse (status, headers, body) to the listener, so callers read the
 * status code and decode the body themselves.
 */
public class RawResponseRequest extends Request<NetworkResponse> {
    private final Response.Listener<NetworkResponse> listener;

    public RawResponseRequest(int method, String url, Response.Listener<NetworkResponse> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        // Nothing is parsed here, so the body's content can never fail the request; decoding is
        // left to decodeBody.
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        // Without a listener the response is dropped.
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    /**
     * The body as text in the charset the headers name (UTF-8 when none); null when there is
     * no body.
     */
    public static String decodeBody(NetworkResponse response) {
        // Only missing data gives null. An empty body decodes to "", which the JSON requests treat
        // as empty.
        if (response == null || response.data == null) {
            return null;
        }
        try {
            return new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // A charset name the platform doesn't know falls back to the platform's default
            // charset.
            return new String(response.data);
        }
    }
}
