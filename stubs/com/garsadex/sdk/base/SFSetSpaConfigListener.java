// Stand-in for the SDK's SPA config callback (only passed through).
package com.garsadex.sdk.base;

public interface SFSetSpaConfigListener {}
