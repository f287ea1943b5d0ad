/*
 * Lazily builds one shared OkHttpClient that carries a ContextInterceptor on the application
 * context, then returns that same client to every later caller.
 */
package com.outbrain.OBSDK.client;

import android.content.Context;

import okhttp3.OkHttpClient;

public class OkHttpClientProvider {

    private static OkHttpClient client;

    public static OkHttpClient getClient(Context context) {

        // When no client exists yet and the context is null, nothing is built and null is
        // returned.
        if (client == null && context != null) {
            client = new OkHttpClient.Builder()
                    .addInterceptor(new ContextInterceptor(context.getApplicationContext()))
                    .build();
        }

        return client;
    }
}
