// Stand-in for the SDK's file download proxy interface.
package com.garsadex.sdk.atrust.nativeFileDownload.proxy;

import java.util.HashMap;

public interface IFileDownloadProxy {
    void cancel();

    void setHeaders(HashMap<String, String> headers);

    void setTimeout(int timeout);

    void startDownload();
}
