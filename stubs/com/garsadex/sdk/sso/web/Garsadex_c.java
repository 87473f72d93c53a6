// Stand-in for the SDK's WebView console listener.
package com.garsadex.sdk.sso.web;

import android.webkit.ConsoleMessage;

public interface Garsadex_c {

    boolean Garsadex_a(ConsoleMessage consoleMessage);

    void Garsadex_a(String message, int lineNumber, String sourceId);
}
