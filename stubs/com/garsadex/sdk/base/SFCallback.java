// Stand-in for the SDK's generic callback type that native code invokes with its results.
package com.garsadex.sdk.base;

public interface SFCallback {
    void invoke(Object... args);
}
