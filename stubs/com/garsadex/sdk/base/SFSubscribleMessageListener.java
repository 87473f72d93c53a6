// Stand-in for the SDK's listener of messages the native core publishes by topic.
package com.garsadex.sdk.base;

public interface SFSubscribleMessageListener {
    void onMessageCallback(String topic, String msg);
}
