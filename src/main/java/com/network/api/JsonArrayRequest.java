/*
 * A Volley request that sends an optional JSON object as text and turns the reply into a
 * JSONArray, using RawResponseRequest.decodeBody for the charset.
 */
package com.network.api;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends a JSON object body and parses the reply as a JSON array. An empty reply reaches the
 * listener as null.
 */
public class JsonArrayRequest extends JsonRequest<JSONArray> {

    public JsonArrayRequest(int method, String url, JSONObject body, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        // A null body is passed on as null, so no request content is sent.
        super(method, url, body == null ? null : body.toString(), listener, errorListener);
    }

    @Override
    protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
        try {
            String text = RawResponseRequest.decodeBody(response);
            // A body of only whitespace counts as empty and gives null. Any other text that is not
            // an array, such as an object, throws and becomes a ParseError.
            JSONArray json = (text == null || text.trim().length() == 0) ? null : new JSONArray(text);
            return Response.success(json, HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            return Response.error(new ParseError(e));
        }
    }
}
