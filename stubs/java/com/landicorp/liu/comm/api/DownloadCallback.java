/*
 * Stand-in for the maker's comm SDK firmware download callback
 * (com.landicorp.liu.comm.api.DownloadCallback).
 */
package com.landicorp.liu.comm.api;

public interface DownloadCallback {

    void onDownloadProgress(int current, int total);

    void onDownloadComplete();

    void onDownloadError(int errCode);
}
