package com.jalnedex.edgehvac.core.server.download;

import cn.hutool.http.HttpUtil;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.apache.commons.io.FileUtils;

/**
 * Downloads a URL into a file, creating its folders; both throw when the download fails.
 */
public class FileDownload {

    private static final int TIMEOUT = 30000;

    /**
     * A reply other than 2xx throws HttpException (unchecked).
     */
    public static void downloadWithHutool(String url, String path) {
        HttpUtil.downloadFile(url, new File(path), TIMEOUT);
    }

    public static void downloadWithApacheCommons(String url, String path) throws IOException {
        FileUtils.copyURLToFile(new URL(url), new File(path), TIMEOUT, TIMEOUT);
    }
}
