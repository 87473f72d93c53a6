/*
 * Reads an injected SDK version string from a package's manifest meta-data and compares dotted
 * version strings by number. compareInjectSdkVersion returns -1, 0 or 1, like a comparator.
 * getCurrentInjectSdkVersion returns an empty string rather than null on every failure, and
 * compareInjectSdkVersion treats that as older than any requirement.
 */
package com.garsadex.sdk.base.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.garsadex.sdk.utils.SFLogN;

public class SFSdkVersionUtil {

    private static final String TAG = "SFSdkVersionUtil";

    /**
     * The empty checks come first, so an empty current version gives -1 even when the requirement
     * is empty too.
     */
    public static int compareInjectSdkVersion(String currentSdkVersion, String minRequiredVersion) {
        if (TextUtils.isEmpty(currentSdkVersion)) {
            return -1;
        }
        if (TextUtils.isEmpty(minRequiredVersion)) {
            return 1;
        }
        if (currentSdkVersion.equals(minRequiredVersion)) {
            return 0;
        }

        String[] currentVerArray = currentSdkVersion.split("\\.");
        String[] reqVerArray = minRequiredVersion.split("\\.");

        // If either side does not have exactly five dot-separated parts, it counts as satisfied:
        // "1.2.3" against "1.2.3.4.5" returns 1.
        if (reqVerArray.length != 5) {
            return 1;
        }
        if (currentVerArray.length != 5) {
            return 1;
        }

        // Parts compare as integers, not text, so "1.10.0.0.0" beats "1.9.0.0.0"; the first part
        // that differs decides.
        for (int index = 0, count = currentVerArray.length; index < count; index++) {
            int c = convertToInt(currentVerArray[index]);
            int r = convertToInt(reqVerArray[index]);
            if (c == r) {
                continue;
            }
            if (c > r) {
                return 1;
            } else {
                return -1;
            }
        }
        return 0;
    }

    /**
     * A part that is not a valid int, such as "1a" or the empty part in "1..0.0.0", is logged and
     * counts as 0.
     */
    private static int convertToInt(String s) {
        int n = 0;
        try {
            n = Integer.parseInt(s);
        } catch (Exception e) {
            SFLogN.error2(TAG, "parseInt error.", "s is " + s, e);
            n = 0;
        }

        return n;
    }

    /**
     * 获取当前注入的sdk版本
     */
    public static String getCurrentInjectSdkVersion(Context context, String packageName) {
        if (context == null || TextUtils.isEmpty(packageName)) {
            SFLogN.warn2(TAG, "can not getCurrentInjectSdkVersion.", "context or packageName is empty");
            return "";
        }
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo ai = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);

            Bundle metaData = ai.metaData;

            if (metaData == null) {
                SFLogN.warn2(TAG, "getMetaData failed", "getApplicationInfo ret null, pkgname:" + packageName);
                return "";
            }

            // A missing key yields the empty default, the same as the failure paths.
            return metaData.getString("com.garsadex.inject.easyapp_sdk_version", "");

        } catch (Exception e) {
            SFLogN.error2(TAG, "getMetaData failed", "exception occured,msg:" + e.getMessage());
            return "";
        }
    }

}
