// Stand-in for the SDK's "file_operation" config: file isolation switch, distrusted-file flag and white list.
package com.garsadex.sdk.sandbox.config;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class Garsadex_c extends Config {

    /** The policy's enableDistrustedFile value that turns distrusted-file handling on. */
    public static int Garsadex_a = 1;

    public volatile boolean distrustedFileEnabled;
    public volatile Set<String> whiteList = Collections.emptySet();

    public void setWhiteList(Set<String> packages) {
        whiteList = packages == null ? Collections.<String>emptySet() : Collections.unmodifiableSet(new HashSet<>(packages));
    }

    @Override
    public String toString() {
        return super.toString() + " {distrustedFile=" + distrustedFileEnabled + ", whiteList=" + whiteList + '}';
    }
}
