// Stand-in for the Outbrain SDK's internal ContextInterceptor (bundled as com.outbrain.OBSDK; no registry serves it),
// the OkHttp interceptor the bundled client/OkHttpClientProvider adds: passes each request on unchanged.
package com.outbrain.OBSDK.client;

import android.content.Context;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

public class ContextInterceptor implements Interceptor {
    private final Context context;

    public ContextInterceptor(Context context) {
        this.context = context;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        return chain.proceed(chain.request());
    }
}
