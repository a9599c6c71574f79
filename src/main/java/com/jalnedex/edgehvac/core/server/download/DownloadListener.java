package com.jalnedex.edgehvac.core.server.download;

/**
 * 回调接口
 */
public interface DownloadListener {
    /** 下载返回回调
     * @param result 是否下载成功
     * @param apkpath 下载成功失败返回的文件路径
     */
    void onDownloadResponse(boolean result,String apkpath);
}
