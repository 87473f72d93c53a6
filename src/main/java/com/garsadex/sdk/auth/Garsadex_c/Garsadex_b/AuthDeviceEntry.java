/*
 * Holds the display data for one device entry in a selectable list: title, OS name, info text, an
 * icon name picked from the OS name, and a selected flag that starts false and changes only
 * through setSelected.
 */
package com.garsadex.sdk.auth.Garsadex_c.Garsadex_b;

import java.util.Locale;

public class AuthDeviceEntry {
    private final String platform;
    private String title;
    private String iconName;
    private String osName;
    private String info;
    private boolean selected;

    public AuthDeviceEntry(String title, String osName, String info) {
        this.platform = "android";
        this.selected = false;
        this.title = title;
        this.osName = osName;
        this.info = info;
        // Lowercasing with Locale.ROOT makes "Android" or "ANDROID" match whatever the device
        // locale is; a null osName throws NullPointerException here.
        String lowerCase = osName.toLowerCase(Locale.ROOT);
        // Android devices get the android icon, everything else the iphone icon
        this.iconName = lowerCase.equals("android") ? "android.png" : "iphone.png";
    }

    public String getInfo() {
        return this.info;
    }

    public String getTitle() {
        return this.title;
    }

    public String getIconName() {
        return this.iconName;
    }

    public String getOsName() {
        return this.osName;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
