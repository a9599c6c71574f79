/*
 * Sends a local file as the body of an asynchronous HTTP POST, with the entries of a string map
 * added as URL query parameters. Each call builds its own AsyncHttpClient and returns without
 * waiting. The completion handler logs either the status code or the failure and then closes that
 * client, so the client lives as long as its one request.
 */
package com.jalnedex.edgehvac.core.server.upload;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import org.asynchttpclient.AsyncCompletionHandler;
import org.asynchttpclient.AsyncHttpClient;
import org.asynchttpclient.Dsl;
import org.asynchttpclient.Param;
import org.asynchttpclient.Response;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUpload {

    private static final Logger log
            = LoggerFactory.getLogger(FileUpload.class);

    /**
     * info must be non-null, since its entrySet is iterated; each entry becomes a query parameter
     * rather than a form field, and the file is sent as the raw request body.
     */
    public static void uploadWithAHC(String url, String localFilename, Map<String, String> info) {
        AsyncHttpClient asyncHttpClient = Dsl.asyncHttpClient();

        File file = new File(localFilename);
        ArrayList<Param> params = new ArrayList<>();
        for (Map.Entry<String, String> entry : info.entrySet()) {
            Param param = new Param(entry.getKey(), entry.getValue());
            params.add(param);
        }

        // The future returned by execute is discarded, so the status code returned from
        // onCompleted never reaches the caller of this method.
        asyncHttpClient.preparePost(url)
                .addQueryParams(params).setBody(file)
                .execute(new AsyncCompletionHandler<Integer>() {

                    @Override
                    public Integer onCompleted(Response response) throws Exception {
                        log.info("uploadWithAHC response code->" + response.getStatusCode());
                        // each call has its own client, released once its request ends
                        asyncHttpClient.close();
                        return response.getStatusCode();
                    }

                    @Override
                    public void onThrowable(Throwable t) {
                        super.onThrowable(t);
                        log.error("uploadWithAHC throwable t->", t);
                        try {
                            asyncHttpClient.close();
                        } catch (IOException e) {
                            log.error("uploadWithAHC close exception->", e);
                        }
                    }
                });
    }
}
