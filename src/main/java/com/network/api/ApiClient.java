/*
 * Sends one blocking HTTP request per call and returns its status code and body text as an
 * ApiResult. The four public methods choose GET or POST and whether to add the Authorization
 * header, and all of them go through execute. execute joins the fixed base and the path, passes
 * the URL through AppConfig.rewriteUrl, and writes any JSON body as UTF-8. Every failure comes
 * back as code -1 with null text, and a socket timeout also reports the ws name to
 * AnalyticsLogger.
 */
package com.network.api;

import app.utils.AnalyticsLogger;
import app.utils.AppConfig;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.json.JSONObject;

/**
 * Synchronous JSON calls to the app's REST base, for tasks that already run off the main thread.
 * Paths are relative to the base ("/user-management/createProfile"); the authorized variants send
 * the auth token (AppConfig.localeName) as the Authorization header, as the Volley tasks do.
 */
public class ApiClient {
    private static final String BASE_URL = "https://api.example:8080/app/rest";
    private static ApiClient instance;

    /**
     * The instance is created on the first call and then reused; it holds no per-request state.
     */
    public static ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    private ApiClient() {
    }

    /**
     * The ws label is used only when a timeout is reported to AnalyticsLogger.
     */
    public ApiResult get(String path, String ws) {
        return execute("GET", path, null, false, ws);
    }

    public ApiResult post(String path, JSONObject body, String ws) {
        return execute("POST", path, body, false, ws);
    }

    public ApiResult getAuthorized(String path, String ws) {
        return execute("GET", path, null, true, ws);
    }

    public ApiResult postAuthorized(String path, JSONObject body, String ws) {
        return execute("POST", path, body, true, ws);
    }

    private ApiResult execute(String method, String path, JSONObject body, boolean authorized, String ws) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(AppConfig.rewriteUrl(BASE_URL + path)).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            connection.setRequestProperty("content-type", "application/json; charset=UTF-8");
            if (authorized) {
                connection.setRequestProperty("Authorization", AppConfig.localeName);
            }
            // GET callers pass a null body, so no output stream is opened for them.
            if (body != null) {
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(body.toString().getBytes("UTF-8"));
                out.close();
            }
            // getResponseCode sends the request and waits up to the 20-second timeouts set above.
            int code = connection.getResponseCode();
            // Codes of 400 and above are read from the error stream, because getInputStream throws
            // for them. The error stream can be null when there is no body, and then text stays
            // null.
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String text = null;
            if (in != null) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                int n;
                while ((n = in.read(chunk)) != -1) {
                    buffer.write(chunk, 0, n);
                }
                in.close();
                // An empty body becomes null rather than an empty string.
                text = buffer.size() > 0 ? buffer.toString("UTF-8") : null;
            }
            return new ApiResult(code, text);
        } catch (SocketTimeoutException e) {
            AnalyticsLogger.getInstance().logWebService(ws);
            return new ApiResult(-1, null);
        } catch (Exception e) {
            // Other failures, such as a malformed URL or an I/O error, also give -1 but are not
            // reported to AnalyticsLogger.
            return new ApiResult(-1, null);
        } finally {
            // Runs on success and on every failure path, so each call ends its connection.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
