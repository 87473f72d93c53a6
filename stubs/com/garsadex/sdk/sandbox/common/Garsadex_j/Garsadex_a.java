// Stand-in for the SDK's kind of secure provider host app.
package com.garsadex.sdk.sandbox.common.Garsadex_j;

public enum Garsadex_a {
    NONE,
    SAFE_MEDIA_SERVICE,
    SAFE_DOWNLOADS,
    SECURE_READER
}
