/*
 * Wraps one file download. The constructor and the setters fill a shared DownloadParams, and
 * startDownload builds a DownloadRequest from it and starts it. The request's completion callback
 * is translated into the caller's result callback: (code, null, filePath, headers) on success, or
 * (code, errInfo, null, null) on failure. Progress callbacks go straight to the request. cancel
 * reaches the download only after startDownload has created the request.
 */
package com.garsadex.sdk.atrust.nativeFileDownload.proxy;

import com.garsadex.sdk.atrust.nativeFileDownload.DownloadParams;
import com.garsadex.sdk.atrust.nativeFileDownload.DownloadRequest;
import com.garsadex.sdk.atrust.nativeFileDownload.DownloadResponse;
import com.garsadex.sdk.base.SFCallback;
import com.garsadex.sdk.utils.SFLogN;

import java.util.HashMap;

/**
 * 文件下载代理
 */
public class SdpDownloadFileProxy implements IFileDownloadProxy {

    private static final String TAG = "SdpDownloadFileProxy.java";
    /**
     * 下载请求
     */
    private DownloadRequest mRequest;
    /**
     * 下载请求公共参数
     */
    private DownloadParams mParams = new DownloadParams();
    /**
     * 请求结果回调
     */
    private SFCallback mResCallback;
    /**
     * 下载进度回调
     */
    private SFCallback mProgressCallback;

    public SdpDownloadFileProxy(String downloadUrl, String filePath, SFCallback resCallback, SFCallback progressCallback) {
        mParams.setDownloadUrl(downloadUrl);
        mParams.setFilePath(filePath);
        mResCallback = resCallback;
        mProgressCallback = progressCallback;
    }

    /**
     * 取消下载
     */
    @Override
    public void cancel() {
        // Before startDownload there is no request, so cancel does nothing.
        if (mRequest != null) {
            mRequest.cancel();
        }
    }

    /**
     * 设置Headers
     */
    @Override
    public void setHeaders(HashMap<String, String> headers) {
        mParams.setHeaders(headers);
    }

    /**
     * Like setHeaders, this only stores the value in mParams, which startDownload hands to the new
     * request.
     */
    @Override
    public void setTimeout(int timeout) {
        mParams.setTimeout(timeout);
    }

    /**
     * 启动下载
     */
    @Override
    public void startDownload() {
        mRequest = new DownloadRequest(mParams, new SFCallback() {
            @Override
            public void invoke(Object... args) {
                if (mResCallback == null) {
                    SFLogN.error(TAG, "callback is null! will not callback");
                    return;
                }
                // The response is read from the mRequest field when the callback fires, not from
                // the callback arguments.
                DownloadResponse response = mRequest.getResponse();
                if (response == null) {
                    SFLogN.error(TAG, "response is null! will not callback!");
                    return;
                }
                if (response.isSuccess()) {
                    mResCallback.invoke(response.getResponseCode(), null, response.getFilePath(), response.getHeaders());
                } else {
                    mResCallback.invoke(response.getResponseCode(), response.getErrInfo(), null, null);
                }

            }
        }, mProgressCallback);
        mRequest.asynStart();
    }
}
