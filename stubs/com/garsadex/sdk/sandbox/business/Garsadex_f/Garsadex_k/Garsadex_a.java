// Stand-in for the SDK's resolve-list cleaner: drops repeated activities, keeping the first.
package com.garsadex.sdk.sandbox.business.Garsadex_f.Garsadex_k;

import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class Garsadex_a {

    private Garsadex_a() {
    }

    public static List<ResolveInfo> Garsadex_a(List<ResolveInfo> infos) {
        if (infos == null) {
            return null;
        }
        Set<String> seen = new HashSet<>();
        List<ResolveInfo> result = new ArrayList<>();
        for (ResolveInfo info : infos) {
            String key = info.activityInfo == null ? String.valueOf(info)
                    : info.activityInfo.packageName + "/" + info.activityInfo.name;
            if (seen.add(key)) {
                result.add(info);
            }
        }
        return result;
    }
}
