// Stand-in for the SDK's SSO info: the raw SSO answer and its parsed items, both keyed by app id.
package com.garsadex.sdk.sso.Garsadex_m;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Garsadex_b {

    public final Map<String, String> Garsadex_a;
    public final Map<String, ArrayList<Garsadex_c>> Garsadex_b;

    public Garsadex_b(Map<String, String> raw, HashMap<String, ArrayList<Garsadex_c>> items) {
        Garsadex_a = raw;
        Garsadex_b = items;
    }

    @Override
    public String toString() {
        return "SsoInfo" + Garsadex_b;
    }
}
