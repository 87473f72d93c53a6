// Stand-in for the SDK's rand-code refetch callback (only passed through).
package com.garsadex.sdk.base;

public interface SFRegetRandCodeListener {}
