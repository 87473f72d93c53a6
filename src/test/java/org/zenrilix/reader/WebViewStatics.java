package org.zenrilix.reader;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's WebView never calls back from clearClientCertPreferences; a device calls the
 * runnable on the UI thread once the certificates are cleared. PortalAccess.selectAccount waits
 * for it before it stores the selected account.
 */
@Implements(WebView.class)
public class WebViewStatics extends ShadowWebView {
    @Implementation
    protected static void clearClientCertPreferences(Runnable onCleared) {
        if (onCleared != null) new Handler(Looper.getMainLooper()).post(onCleared);
    }
}
