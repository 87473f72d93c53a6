// Stand-in for the SDK's SMS code refetch callback (only passed through).
package com.garsadex.sdk.base;

public interface SFRegetSmsListener {}
