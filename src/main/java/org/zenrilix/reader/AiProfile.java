package org.zenrilix.reader;

import android.content.Context;

/**
 * AI settings, queues and libraries belong to one profile; they are used only while that profile
 * is the current one.
 */
final class AiProfile {
    private AiProfile() {}

    static boolean owns(Context context, String profile) {
        return profile != null && PreferenceProfile.ownsCurrent(context, profile);
    }
}
