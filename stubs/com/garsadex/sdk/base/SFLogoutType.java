// Stand-in for the SDK's logout reason enum.
package com.garsadex.sdk.base;

public enum SFLogoutType {
    LOGOUT_BY_USER
}
