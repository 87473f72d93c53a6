// Stand-in for the SDK's download request parameters, read by the native download stand-in.
package com.garsadex.sdk.atrust.nativeFileDownload;

import java.util.HashMap;

public class DownloadParams {

    private String downloadUrl;
    private String filePath;
    private HashMap<String, String> headers = new HashMap<>();
    private int timeout;

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public HashMap<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(HashMap<String, String> headers) {
        this.headers = headers == null ? new HashMap<>() : headers;
    }

    /** Milliseconds; 0 waits without limit. */
    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
}
