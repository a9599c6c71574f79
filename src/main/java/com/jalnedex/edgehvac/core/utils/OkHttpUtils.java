/*
 * Sends form-encoded POST and plain GET requests with a shared set of headers and returns the
 * response body as a String. getInstance hands out one lazily created object whose only state is
 * the isInland flag, set through setInland, which picks the Accept-Language header. Because the
 * flag lives on the shared instance, setting it changes later calls from every caller. Each
 * request builds a new OkHttpClient with 30-second connect, read and write timeouts. Status 200 or
 * 201 returns the body, 403 raises the project's ConnectException, and any other status raises a
 * plain Exception carrying the code and body.
 */
package com.jalnedex.edgehvac.core.utils;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import com.jalnedex.edgehvac.core.exception.ConnectException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class OkHttpUtils {
    private static OkHttpUtils okHttpUtils;

    private boolean isInland=false;


    private OkHttpUtils() {

    }

    /**
     * Returns this so calls can be chained, for example getInstance().setInland(true).get(url,
     * token).
     */
    public OkHttpUtils setInland(boolean isInland) {
        this.isInland = isInland;
        return this;
    }

    /**
     * Creates the single instance on the first call; the null check is repeated inside the lock so
     * that two threads passing the outer check together still create only one object.
     */
    public static OkHttpUtils getInstance() {
        if (okHttpUtils == null) {
            synchronized (OkHttpUtils.class) {
                if (okHttpUtils == null) {
                    okHttpUtils = new OkHttpUtils();
                }
            }
        }
        return okHttpUtils;
    }


    private static final MediaType CONTENT_TYPE = MediaType.parse("application/json");

    private static final int readTimeout = 30;
    private static final int writeTimeout = 30;
    private static final int connTimeout = 30;

    /**
     * Adds the common API headers; the language depends on the server region.
     */
    private void addHeader(Request.Builder requestBuilder) {
        String language = isInland ? "zh-Hans-CN;q=1.0,;q=1.0," : "en-US;q=1.0,;q=1.0,";
        // Headers are added rather than replaced, so calling this twice on one builder would send
        // each header twice.
        requestBuilder
                .addHeader("Accept", "application/json; version=2")
                .addHeader("Accept-Language", language)
                .addHeader("User-Agent", "edge")
                .addHeader("X-TAPI-SECRET", "YOUR_TAPI_SECRET");

    }


    /**
     * Static, so it works without the instance; only java.net.ConnectException is translated,
     * while timeouts and other IOExceptions propagate unchanged.
     */
    public static Response doRequest(Request request) throws IOException, ConnectException {
        try {
            return getHttpClient().newCall(request).execute();
        } catch (java.net.ConnectException e) {
            // an unreachable host is a connect failure, so the device goes offline
            throw new ConnectException(e.getMessage());
        }
    }


    private static OkHttpClient getHttpClient() {
        // Each request gets a freshly configured client, and all three timeouts use the 30-second
        // constants above.
        OkHttpClient httpClient = new OkHttpClient();
        httpClient.setConnectTimeout(connTimeout, TimeUnit.SECONDS);
        httpClient.setReadTimeout(readTimeout, TimeUnit.SECONDS);
        httpClient.setWriteTimeout(writeTimeout, TimeUnit.SECONDS);
        return httpClient;
    }

    /**
     * A null params map is replaced by an empty one, which still sends a POST with an empty form
     * body. Each value is turned into text with String.valueOf, so a null value is sent as the
     * text null.
     */
    public String post(String url, Map<String, Object> params, String token) throws Exception {
        if (params == null) {
            params = new HashMap<>(16);
        }

        FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();
        if (params.size() > 0) {
            Set<String> keys = params.keySet();
            for (String key : keys) {
                String value = String.valueOf(params.get(key));
                formEncodingBuilder.add(key, value);
            }
        }

        Request.Builder requestBuilder = new Request.Builder().url(url).post(formEncodingBuilder.build());
        if (token != null) {
            // The header value is Token, a space, then the key, e.g. Token abc for token abc; a
            // null token omits the header.
            requestBuilder.addHeader("Authorization","Token "+token);
        }

        addHeader(requestBuilder);

        Request request = requestBuilder.build();
        Response response = doRequest(request);
        // The body is read in full and then closed in each branch; 201 counts as success like 200,
        // and 403 goes out as ConnectException so callers can tell an authorization failure from
        // other errors.
        if (response.code() == 200 || response.code() == 201) {
            String result = response.body().string();
            response.body().close();
            return result;
        } else if (response.code() == 403) {
            String result = response.body().string();
            response.body().close();
            throw new ConnectException("need auth, exception->" + response.code() + result);
        } else {
            String result = response.body().string();
            response.body().close();
            throw new Exception("post failured, exception->" + response.code() + result);
        }
    }

    /**
     * Same headers, status handling and errors as post, but sends no body.
     */
    public String get(String url, String token) throws Exception {

        Request.Builder requestBuilder = new Request.Builder().url(url).get();
        if (token != null) {
            requestBuilder.addHeader("Authorization","Token "+token);
        }

        addHeader(requestBuilder);

        Request request = requestBuilder.build();
        Response response = doRequest(request);
        if (response.code() == 200 || response.code() == 201) {
            String result = response.body().string();
            response.body().close();
            return result;
        } else if (response.code() == 403) {
            String result = response.body().string();
            response.body().close();
            throw new ConnectException("need auth, exception->" + response.code() + result);
        } else {
            String result = response.body().string();
            response.body().close();
            throw new Exception("get failured, exception->" + response.code() + result);
        }
    }
}
