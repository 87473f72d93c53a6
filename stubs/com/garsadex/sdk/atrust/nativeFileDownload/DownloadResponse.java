// Stand-in for the SDK's download result, filled by the native download stand-in.
package com.garsadex.sdk.atrust.nativeFileDownload;

import java.util.Map;

public class DownloadResponse {

    private final String url;
    private final String filePath;
    private final int responseCode;
    private final Map<String, String> headers;
    private final String errInfo;

    /** A response without errInfo is a success. */
    public DownloadResponse(String url, String filePath, int responseCode, Map<String, String> headers, String errInfo) {
        this.url = url;
        this.filePath = filePath;
        this.responseCode = responseCode;
        this.headers = headers;
        this.errInfo = errInfo;
    }

    public boolean isSuccess() {
        return errInfo == null;
    }

    public String getErrInfo() {
        return errInfo;
    }

    public String getUrl() {
        return url;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getFilePath() {
        return filePath;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }
}
