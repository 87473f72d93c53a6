// Stand-in for the SDK's colour helper: a policy colour ("#RRGGBB") and opacity (0-1 or percent) as ARGB.
package com.garsadex.sdk.sandbox.common.utils;

public final class Garsadex_g {

    private Garsadex_g() {
    }

    public static int Garsadex_a(String opacity, String color) {
        int rgb;
        try {
            String hex = color == null ? "" : color.trim();
            rgb = Integer.parseInt(hex.startsWith("#") ? hex.substring(1) : hex, 16) & 0xFFFFFF;
        } catch (NumberFormatException e) {
            rgb = 0;
        }
        float alpha = 1f;
        try {
            if (opacity != null && !opacity.trim().isEmpty()) {
                alpha = Float.parseFloat(opacity.trim());
                if (alpha > 1f) {
                    alpha = alpha / 100f;
                }
            }
        } catch (NumberFormatException e) {
            alpha = 1f;
        }
        int a = Math.round(Math.max(0f, Math.min(1f, alpha)) * 255);
        return (a << 24) | rgb;
    }
}
