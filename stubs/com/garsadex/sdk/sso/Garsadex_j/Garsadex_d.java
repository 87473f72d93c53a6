// Stand-in for the SDK's listener of web content changes and of values typed into web controls.
package com.garsadex.sdk.sso.Garsadex_j;

public interface Garsadex_d {

    void onWebContentChanged(String pageId, Garsadex_g changeType);

    void onDataChanged(String pageId, com.garsadex.sdk.sso.web.Garsadex_d node, String newValue);
}
