// Stand-in for the SDK's device-id cache, cleared when the server type changes.
package com.garsadex.sdk.device;

import java.util.HashMap;
import java.util.Map;

public class DeviceIdCacheManager {

    private static final DeviceIdCacheManager INSTANCE = new DeviceIdCacheManager();

    private final Map<String, String> mCache = new HashMap<>();

    public static DeviceIdCacheManager getInstance() {
        return INSTANCE;
    }

    public synchronized void clearCache() {
        mCache.clear();
    }
}
