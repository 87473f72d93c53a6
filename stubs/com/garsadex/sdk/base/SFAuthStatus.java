// Stand-in for the SDK's auth status enum.
package com.garsadex.sdk.base;

public enum SFAuthStatus {
    AuthStatusNone,
    AuthStatusAuthOk
}
