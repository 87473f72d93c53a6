// Stand-in for the SDK's sandbox launch config (sandbox switch, host package, file isolation and its white list).
package com.garsadex.sdk.sandbox.Garsadex_e;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Garsadex_a {

    private final boolean mSandboxEnabled;
    private final String mHostPackage;
    private final boolean mFileIsolate;
    private final String mWhiteList;

    private Garsadex_a(Garsadex_b builder) {
        mSandboxEnabled = builder.sandboxEnabled;
        mHostPackage = builder.hostPackage;
        mFileIsolate = builder.fileIsolate;
        mWhiteList = builder.whiteList;
    }

    /** Whether file isolation is on. */
    public boolean Garsadex_a() {
        return mFileIsolate;
    }

    /** The packages of the white list: a JSON array, an object with "whiteList", or a comma list. */
    public Set<String> Garsadex_b() {
        Set<String> set = new LinkedHashSet<>();
        String list = mWhiteList == null ? "" : mWhiteList.trim();
        try {
            JSONArray array = list.startsWith("[") ? new JSONArray(list)
                    : list.startsWith("{") ? new JSONObject(list).optJSONArray("whiteList") : null;
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    set.add(array.optString(i));
                }
                return Collections.unmodifiableSet(set);
            }
        } catch (Exception e) {
            // not JSON: read as a comma list
        }
        for (String item : list.split(",")) {
            if (!item.trim().isEmpty()) {
                set.add(item.trim());
            }
        }
        return Collections.unmodifiableSet(set);
    }

    /** The file isolation extra as given (the white list text). */
    public String Garsadex_c() {
        return mWhiteList;
    }

    @Override
    public String toString() {
        return "SandboxConfig{sandbox=" + mSandboxEnabled + ", host=" + mHostPackage
                + ", fileIsolate=" + mFileIsolate + ", whiteList=" + mWhiteList + '}';
    }

    public static final class Garsadex_b {
        private boolean sandboxEnabled;
        private String hostPackage;
        private boolean fileIsolate;
        private String whiteList;

        public Garsadex_b Garsadex_b(boolean enabled) {
            sandboxEnabled = enabled;
            return this;
        }

        public Garsadex_b Garsadex_a(String packageName) {
            hostPackage = packageName;
            return this;
        }

        public Garsadex_b Garsadex_a(boolean enabled) {
            fileIsolate = enabled;
            return this;
        }

        public Garsadex_b Garsadex_b(String list) {
            whiteList = list;
            return this;
        }

        public Garsadex_a Garsadex_a() {
            return new Garsadex_a(this);
        }
    }
}
