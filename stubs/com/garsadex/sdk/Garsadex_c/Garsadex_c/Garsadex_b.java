// Stand-in for the SDK UI's colour table used by its rounded dialog.
package com.garsadex.sdk.Garsadex_c.Garsadex_c;

public final class Garsadex_b {
    /** Divider lines. */
    public static final int Garsadex_vL = 0xFFE5E5E5;
    /** Button background. */
    public static final int Garsadex_sI = 0xFFFFFFFF;
    /** Negative (cancel) button text. */
    public static final int Garsadex_rH = 0xFF2F7CF6;
    /** Title text. */
    public static final int Garsadex_tJ = 0xFF222222;
    /** Scroll bar thumb. */
    public static final int h = 0xFFC4C4C4;
    /** Message text. */
    public static final int i = 0xFF555555;

    private Garsadex_b() {
    }
}
