// Stand-in for the SDK's app launch info, handed to SFLaunchEntry.SFAppLaunchListener.
package com.garsadex.sdk.entry;

public class SFLaunchInfo {
}
