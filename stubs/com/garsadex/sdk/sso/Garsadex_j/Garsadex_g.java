// Stand-in for the SDK's web content change kinds.
package com.garsadex.sdk.sso.Garsadex_j;

public enum Garsadex_g {
    HIERARCHY,
    OTHER
}
