// Stand-in for the SDK's trust-terminal route kinds that AuthRouteManager maps to pages.
package com.garsadex.sdk.auth.Garsadex_c.Garsadex_c;

public enum RouteType {
    UNKNOWN,
    TERMINAL_APPLY,
    APPROVALING,
    APPROVAL_REJECT,
    TERMINAL_REMOVE,
    TERMINAL_BIND,
    BIND_SUCCESS,
    TERMINAL_EXTEND_AUTH
}
