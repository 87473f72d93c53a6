// Stand-in for the SDK's password reset callback (only passed through).
package com.garsadex.sdk.base;

public interface SFResetPasswordListener {}
