// Stand-in for the SDK's generic notification value, handed to SFGenericNotificationListener.
package com.garsadex.sdk.base;

public class SFGenericNotification {
}
