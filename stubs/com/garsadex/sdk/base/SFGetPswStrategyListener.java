// Stand-in for the SDK's password strategy callback (only passed through).
package com.garsadex.sdk.base;

public interface SFGetPswStrategyListener {}
