// Stand-in for the native core's download worker: the native library starts it, it fetches over HTTP and reports back through native code.
package com.garsadex.sdk.atrust.nativeFileDownload;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class NativeDownloadTask implements Runnable {

    private final DownloadParams params;
    private final Object requestCallback;
    private final Object progressCallback;
    private volatile boolean cancelled;
    private volatile HttpURLConnection connection;

    /** Created by the native download(); the callbacks go back to native code untouched. */
    NativeDownloadTask(DownloadParams params, Object requestCallback, Object progressCallback) {
        this.params = params;
        this.requestCallback = requestCallback;
        this.progressCallback = progressCallback;
    }

    void start() {
        new Thread(this, "SdpDownload").start();
    }

    /** After cancel nothing more is reported. */
    void cancel() {
        cancelled = true;
        HttpURLConnection conn = connection;
        if (conn != null) {
            conn.disconnect();
        }
    }

    @Override
    public void run() {
        String url = params.getDownloadUrl();
        int code = -1;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            connection = conn;
            conn.setConnectTimeout(params.getTimeout());
            conn.setReadTimeout(params.getTimeout());
            for (Map.Entry<String, String> header : params.getHeaders().entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
            code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                report(new DownloadResponse(url, null, code, null, "HTTP " + code + " " + conn.getResponseMessage()));
                return;
            }
            long total = conn.getContentLengthLong();
            long now = 0;
            File file = new File(params.getFilePath());
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                while (!cancelled && (n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    now += n;
                    if (!cancelled) {
                        nativeProgress(now, total, progressCallback);
                    }
                }
            }
            Map<String, String> headers = new HashMap<>();
            for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
                if (header.getKey() != null) {
                    headers.put(header.getKey(), String.join(",", header.getValue()));
                }
            }
            report(new DownloadResponse(url, file.getAbsolutePath(), code, headers, null));
        } catch (Exception e) {
            report(new DownloadResponse(url, null, code, null, String.valueOf(e)));
        } finally {
            connection = null;
        }
    }

    private void report(DownloadResponse response) {
        if (!cancelled) {
            nativeResult(response, requestCallback);
        }
    }

    private static native void nativeProgress(long now, long total, Object progressCallback);

    private static native void nativeResult(DownloadResponse response, Object requestCallback);
}
