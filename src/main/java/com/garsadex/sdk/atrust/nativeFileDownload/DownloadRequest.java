/*
 * Wraps one native file download. asynStart passes the params and two callbacks to native
 * download, which returns a request handle kept in mNativeRequestPtr. C++ reports through the
 * static SdpDownloadFileProxyCallback and SdpDownloadFileProxyProgressCallback, which invoke the
 * supplied SFCallback objects. On completion the response is stored, forwarded to the caller's
 * callback, and the handle is released. cancel releases it early. Both release paths zero the
 * handle while holding the object lock, so a later call finds zero and does nothing.
 */
package com.garsadex.sdk.atrust.nativeFileDownload;

import com.garsadex.sdk.base.SFCallback;
import com.garsadex.sdk.utils.SFLogN;

import java.util.HashMap;

public class DownloadRequest {
    private DownloadParams mParams;
    private SFCallback mRequestCallback;
    private SFCallback mProgressCallback;
    private static final String TAG = "DownloadRequest.java";
    private DownloadResponse mResponse;
    /**
     * Volatile because asynStart writes it, while destroy and cancel, possibly on other threads,
     * read and clear it.
     */
    private volatile long mNativeRequestPtr;

    public DownloadRequest(DownloadParams params, SFCallback requestCallback, SFCallback progressCallback) {
        mParams = params;
        mRequestCallback = requestCallback;
        this.mProgressCallback = progressCallback;
    }

    public static void SdpDownloadFileProxyCallback(DownloadResponse downloadResponse, Object nativeFun) {
        if (nativeFun == null) {
            SFLogN.error(TAG, "callback from C++ but it is empty!");
            return;
        }

        try {
            // A failed response is only logged here; it is still passed to the callback, which
            // decides what to do with it.
            if (!downloadResponse.isSuccess()) {
                SFLogN.warn(TAG, "SdpDownloadFileProxyCallback " + " errorInfo: " + downloadResponse.getErrInfo() + ", " + " url: " + downloadResponse.getUrl());
            }
            ((SFCallback) nativeFun).invoke(downloadResponse);
            SFLogN.debug(TAG, "callback completed! url = " + downloadResponse.getUrl());
        } catch (Throwable e) {
            // Any Throwable from invoke is logged and swallowed, so it does not reach the native
            // caller.
            SFLogN.error(TAG, "callback invoke failed!, url=" + downloadResponse.getUrl() + e.getMessage());
        }
    }

    public static void SdpDownloadFileProxyProgressCallback(long now, long total, Object nativeFun) {
        if (nativeFun == null) {
            SFLogN.error(TAG, "Progress callback from C++ but it is empty!");
            return;
        }
        try {
            ((SFCallback) nativeFun).invoke(now, total);
            SFLogN.debug(TAG, "Progress callback , now:" + now + " total = " + total);
        } catch (Throwable e) {
            SFLogN.error(TAG, "Progress callback invoke failed!" + e.getMessage());
        }

    }

    /**
     * Zero means the request was never started or has already been released. Clearing the field
     * after the native call stops a second destroy or cancel from releasing the same handle.
     */
    private synchronized void destroy() {
        if (mNativeRequestPtr != 0) {
            destroy(mNativeRequestPtr);
            mNativeRequestPtr = 0;
        }
    }

    public void asynStart() {
       // The inner callback stores args[0] as the response and notifies the caller only when both
       // the caller's callback and the response are non-null. It then releases the handle.
       mNativeRequestPtr = download(mParams, new SFCallback() {
           @Override
           public void invoke(Object... args) {
               mResponse = (DownloadResponse) args[0];
               if (mRequestCallback != null && mResponse != null) {
                   mRequestCallback.invoke(mResponse);
               }
               destroy();
           }
       }, mProgressCallback);


    }

    public synchronized void cancel() {
        if (mNativeRequestPtr == 0) {
            return;
        }

        // Native cancel runs before native destroy, and the field is then zeroed, so a completion
        // callback that arrives afterwards skips the release.
        cancel(mNativeRequestPtr);
        destroy(mNativeRequestPtr);
        mNativeRequestPtr = 0;
    }

    public DownloadResponse getResponse() {
        return mResponse;
    }

    /**
     * 设置请求头
     *
     * @param headers HTTP请求头
     */
    public void setHeaders(HashMap<String, String> headers) {
        // Writes into the held params object; throws NullPointerException if the request was
        // constructed with null params.
        mParams.setHeaders(headers);
    }

    /**
     * 功能: 设置超时时间。
     *
     * @param milliSeconds 超时时间
     */
    public void setTimeout(int milliSeconds) {
        mParams.setTimeout(milliSeconds);
    }

    /**
     * Replaces the params that the next asynStart passes to native download.
     */
    public void setmParams(DownloadParams mParams) {
        this.mParams = mParams;
    }

    private native long download(DownloadParams downloadParams, Object requestCallback, Object progressCallback);

    private native void destroy(long nativeRequestPtr);

    private native void cancel(long nativeRequestPtr);
}
