/*
 * Turns an EMM policy JSON string into settings stored through ConfigManager. parseEmmPolicy
 * parses the string once, pulls out each top-level block by key and passes it to a per-feature
 * parser. Each parser reads only optional fields, so a missing key falls back to empty, zero or
 * off instead of throwing, and each parser ends with one ConfigManager setter call. The
 * isSelfPolicy flag decides which blocks are read and whether share and clipboard settings go to
 * the own-app or the other-app setters. The one shared instance keeps no state of its own, so
 * every result lives in ConfigManager.
 */
package com.garsadex.sdk.sandbox.Garsadex_d;

import android.text.TextUtils;

import com.garsadex.sdk.sandbox.Garsadex_c.Garsadex_b;
import com.garsadex.sdk.sandbox.business.ConfigManager;
import com.garsadex.sdk.sandbox.common.utils.Garsadex_g;
import com.garsadex.sdk.sandbox.config.ClipboardConfig;
import com.garsadex.sdk.sandbox.config.Garsadex_c;
import com.garsadex.sdk.sandbox.config.Garsadex_d;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PolicyParser {

    public static final PolicyParser getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Holder idiom: INSTANCE is built once, when getInstance first touches this nested class, and
     * Java class initialization keeps concurrent first calls from building two.
     */
    private static final class SingletonHolder {

        public static final PolicyParser INSTANCE = new PolicyParser();
    }

    private PolicyParser() {
    }

    /**
     * 解析EMM下发的策略
     */
    public void parseEmmPolicy(String emmPolicy, boolean isSelfPolicy) {
        // A null or empty string returns before any setter runs, so whatever ConfigManager already
        // holds is left unchanged.
        if (TextUtils.isEmpty(emmPolicy)) {
            Garsadex_b.Garsadex_d("PolicyParser", "can not get emmPolicy");
            return;
        }

        Garsadex_b.Garsadex_b("PolicyParser", "emm policy :{ %s }", new Object[]{emmPolicy});

        try {
            // Building the JSONObject here is the only step in this method that can throw
            // JSONException, because the parsers below use only opt* reads; malformed text
            // therefore applies no setting at all.
            JSONObject eMMPolicyJson = new JSONObject(emmPolicy);

            // With isSelfPolicy false, only the clipboard and share blocks are read, and both go
            // to the other-app setters; screen, watermark and file settings are left untouched.
            if (!isSelfPolicy) {
                JSONObject clipboardJson =
                        eMMPolicyJson.optJSONObject("clipboardIsolation");
                parseClipboardIsolation(clipboardJson, false);
                JSONObject shareJson = eMMPolicyJson.optJSONObject("shareIsolation");
                parseShareIsolation(shareJson, false);
            } else {

                // parseScreenIntercept reads its argument with no null check, so a missing block
                // is replaced by an empty object, which turns screen capture off.
                JSONObject jsonScreen = eMMPolicyJson.optJSONObject("androidScreenIntercept");
                if (jsonScreen == null) {
                    jsonScreen = new JSONObject();
                }
                parseScreenIntercept(jsonScreen);
                Garsadex_b.Garsadex_c("PolicyParser", "screenShort policy : " + jsonScreen.toString());

                JSONObject jsonWaterMark = eMMPolicyJson.optJSONObject("waterMark");
                // parseWaterMark and the parsers after it handle a null block themselves, so the
                // logged text may read null while the setting is still applied as off or empty.
                parseWaterMark(jsonWaterMark);
                Garsadex_b.Garsadex_c("PolicyParser", "waterMark policy : " + jsonWaterMark);

                JSONObject fileJson = eMMPolicyJson.optJSONObject("fileIsolation");
                parseFileIsolation(fileJson);
                Garsadex_b.Garsadex_c("PolicyParser", "fileIsolation policy : " + fileJson);

                JSONObject shareJson = eMMPolicyJson.optJSONObject("shareIsolation");
                parseShareIsolation(shareJson, true);
                Garsadex_b.Garsadex_c("PolicyParser", "shareIsolation policy : " + shareJson);

                JSONObject clipboardJson =
                        eMMPolicyJson.optJSONObject("clipboardIsolation");
                parseClipboardIsolation(clipboardJson, true);
                Garsadex_b.Garsadex_c("PolicyParser", "clipboardIsolation policy : " + clipboardJson);
            }
        } catch (JSONException e) {
            Garsadex_b.Garsadex_a("PolicyParser", "parseEmmPolicy error,emmPolicy can not convert to json", e);
        }
    }

    public void parseScreenIntercept(JSONObject json) {
        // A missing or non-string key gives an empty string, which isOn treats as off.
        String on_off = json.optString("on-off");
        boolean isCaptureScreen = isOn(on_off);
        ConfigManager.setCaptureScreenConfig(isCaptureScreen);
    }

    public void parseWaterMark(JSONObject json) {
        json = orEmpty(json);
        String on_off = json.optString("on-off");
        JSONObject jsonSettings = orEmpty(json.optJSONObject("settings"));
        String waterMarkContent = jsonSettings.optString("waterMarkContent");
        String waterMarkContentColor = jsonSettings.optString("waterMarkContentColor");
        String waterMarkContentOpacity = jsonSettings.optString("waterMarkContentOpacity");
        String waterMarkBorderColor = jsonSettings.optString("waterMarkBorderColor");
        String waterMarkBorderOpacity = jsonSettings.optString("waterMarkBorderOpacity");
        String waterMarkFontSize = jsonSettings.optString("waterMarkFontSize");
        String waterMarkBorderSize = jsonSettings.optString("waterMarkBorderSize");
        String waterMarkGradient = jsonSettings.optString("waterMarkGradient");
        String waterMarkIntervalX = jsonSettings.optString("waterMarkIntervalX");
        String waterMarkIntervalY = jsonSettings.optString("waterMarkIntervalY");
        String columnSpacing = jsonSettings.optString("waterMarkColumnSpacing");
        String lineSpacing = jsonSettings.optString("waterMarkLineSpacing");
        String isScattered = jsonSettings.optString("waterMarkEnableSparse");
        String userName = jsonSettings.optString("waterMarkUserName");
        String waterMarkDisplayUserName = jsonSettings.optString("waterMarkDisplayUserName");
        String phone = jsonSettings.optString("waterMarkPhone");
        String timestamp_on_off = jsonSettings.optString("waterMarkTimestampOnOff");
        JSONObject waterMarkItems = jsonSettings.optJSONObject("waterMarkItems");
        JSONArray showItems = jsonSettings.optJSONArray("showItems");

        Garsadex_d waterMarkConfig = new Garsadex_d();
        waterMarkConfig.Garsadex_j(waterMarkContent);
        // Each color string is combined with its opacity string in one Garsadex_g.Garsadex_a call,
        // opacity passed first, for both content and border.
        waterMarkConfig.Garsadex_b(Garsadex_g.Garsadex_a(waterMarkContentOpacity, waterMarkContentColor));
        waterMarkConfig.Garsadex_k(waterMarkFontSize);
        waterMarkConfig.Garsadex_a(Garsadex_g.Garsadex_a(waterMarkBorderOpacity, waterMarkBorderColor));
        waterMarkConfig.Garsadex_a(waterMarkBorderSize);
        waterMarkConfig.Garsadex_d(waterMarkGradient);
        waterMarkConfig.Garsadex_e(waterMarkIntervalX);
        waterMarkConfig.Garsadex_g(waterMarkIntervalY);
        waterMarkConfig.Garsadex_l(userName);
        waterMarkConfig.Garsadex_b(waterMarkDisplayUserName);
        waterMarkConfig.Garsadex_i(phone);
        waterMarkConfig.Garsadex_b(isOn(timestamp_on_off));
        waterMarkConfig.Garsadex_c(isScattered);
        waterMarkConfig.Garsadex_h(lineSpacing);
        waterMarkConfig.Garsadex_f(columnSpacing);

        // Decides from presence alone: any non-empty waterMarkEnableSparse text yields true,
        // whatever the text says.
        if (!TextUtils.isEmpty(isScattered)) {
            waterMarkConfig.Garsadex_c(true);
        } else {
            waterMarkConfig.Garsadex_c(false);
        }

        // When waterMarkItems is absent, the two setters below are not called, so those fields
        // keep whatever the new config object starts with.
        if (waterMarkItems != null) {
            Garsadex_b.Garsadex_c("PolicyParser", "waterMarkItems has item");
            boolean showDisplayUsername = waterMarkItems.optBoolean("showDisplayUsername", false);
            boolean showPhoneNumber = waterMarkItems.optBoolean("showPhoneNumber", false);
            waterMarkConfig.Garsadex_d(showDisplayUsername);
            waterMarkConfig.Garsadex_e(showPhoneNumber);
        } else {
            Garsadex_b.Garsadex_c("PolicyParser", "waterMarkItems is null");
        }

        List<String> showItemList = new ArrayList<>();
        // Empty entries are skipped; for showItems ["", "showTime"] the list becomes ["showTime"].
        if (showItems != null && showItems.length() > 0) {
            for (int i = 0; i < showItems.length(); i++) {
                String showItem = showItems.optString(i);
                if (!TextUtils.isEmpty(showItem)) {
                    showItemList.add(showItem);
                }
            }
        }
        // If nothing usable was listed (no array, an empty array, or only empty strings), all four
        // default items are shown.
        if (showItemList.isEmpty()) {
            showItemList.add("showUsername");
            showItemList.add("showPhoneNumber");
            showItemList.add("showTime");
            showItemList.add("showDisplayUsername");
        }

        waterMarkConfig.Garsadex_a(showItemList);

        // The flag follows whether waterMarkUserName has text, apart from the display-name and
        // item settings above.
        if (!TextUtils.isEmpty(userName)) {
            Garsadex_b.Garsadex_c("PolicyParser", "waterMarkUserName show");
            waterMarkConfig.Garsadex_a(true);
        } else {
            Garsadex_b.Garsadex_c("PolicyParser", "waterMarkUserName hidden");
            waterMarkConfig.Garsadex_a(false);
        }

        // The config is built even when on-off is not "on"; the on/off state is passed beside it
        // rather than preventing it.
        ConfigManager.setWaterMarkConfig(isOn(on_off), waterMarkConfig);
    }


    /**
     * 解析共享拦截
     */
    public void parseShareIsolation(JSONObject json, boolean isSelfPolicy) {

        Garsadex_b.Garsadex_c("PolicyParser", "parseShareIsolation,  isSelfPolicy:" + isSelfPolicy);
        json = orEmpty(json);
        // A missing direction reads as 0; the value is passed on without being checked or
        // interpreted here.
        int direction = json.optInt("direction");
        String on_off = json.optString("on-off");
        JSONObject jsonSettings = json.optJSONObject("settings");
        final boolean isEnable = isOn(on_off);
        JSONObject jsonWhiteList = null;
        if (jsonSettings != null) {
            jsonWhiteList = jsonSettings.optJSONObject("whiteList");
        }

        // Both sets stay empty when settings, whiteList or a direction block is missing; using
        // sets means a package listed twice is kept once.
        Set<String> shareInWhiteList = new HashSet<>();
        Set<String> shareOutWhiteList = new HashSet<>();
        if (jsonWhiteList != null) {
            JSONObject json_in = jsonWhiteList.optJSONObject("shareIn");
            if (json_in != null) {
                addStrings(json_in.optJSONArray("packageName"), shareInWhiteList);
            }
            JSONObject json_out = jsonWhiteList.optJSONObject("shareOut");
            if (json_out != null) {
                addStrings(json_out.optJSONArray("packageName"), shareOutWhiteList);
            }

        }

        // The same parsed values go to one of two setters, so own-app and other-app share rules
        // are stored separately.
        if (isSelfPolicy) {
            ConfigManager.setShareRestrictionConfig(isEnable, direction, shareInWhiteList, shareOutWhiteList);
        } else {
            ConfigManager.setOtherAppShareRestrictionConfig(isEnable, direction, shareInWhiteList, shareOutWhiteList);
        }
    }

    /**
     * 解析文件拦截
     */
    public void parseFileIsolation(JSONObject json) {
        // The switch state is read from ConfigManager, not from this policy, and is handed back
        // unchanged in the final setter call.
        boolean isSwitchOpen = ConfigManager.getFileIsolationEnableStatus();
        json = orEmpty(json);
        JSONObject jsonSettings = orEmpty(json.optJSONObject("settings"));
        // Missing settings or key yields 0, and the comparison below decides enablement.
        int enableDistrustedFile = jsonSettings.optInt("enableDistrustedFile");
        // Enabled only when the value equals Garsadex_c.Garsadex_a. A missing key reads as 0.
        final boolean isEnable = (enableDistrustedFile == Garsadex_c.Garsadex_a);
        Garsadex_b.Garsadex_c("PolicyParser", "parseFileIsolation, enableDistrustedFile is " + enableDistrustedFile);

        // The file whitelist comes from the extra JSON string already held by ConfigManager, not
        // from the policy block; for an extra of {"whiteList":["a","b"]} the set becomes
        // {"a","b"}.
        String jsonFileIsolationExtra = ConfigManager.getFileIsolationExtra();
        Set<String> whiteList = new HashSet<>();
        if (TextUtils.isEmpty(jsonFileIsolationExtra)) {
            Garsadex_b.Garsadex_c("PolicyParser", "parseFileIsolation, file whitelist is empty.");
        } else {
            try {
                JSONObject jsonFileWhiteList = new JSONObject(jsonFileIsolationExtra);
                JSONArray jsonArray = jsonFileWhiteList.optJSONArray("whiteList");

                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        whiteList.add(jsonArray.optString(i));
                    }
                }
            } catch (Exception e) {
                Garsadex_b.Garsadex_a("PolicyParser", "parseFileIsolationExtra error" +
                        ",ileIsolationExtra can not convert to json, extra:" +
                        jsonFileIsolationExtra, e);
            }
        }

        ConfigManager.setFileOperationConfig(isSwitchOpen, isEnable, whiteList);
    }

    private void addStrings(final JSONArray jsonArray, Set<String> whiteList) {
        // Unlike the showItems loop, empty strings are added as entries; a null or empty array
        // leaves the set unchanged.
        if (jsonArray != null && jsonArray.length() > 0) {
            final int len = jsonArray.length();
            for (int i = 0; i < len; i++) {
                whiteList.add(jsonArray.optString(i));
            }
        }

    }

    /**
     * 解析剪贴板拦截
     */
    public void parseClipboardIsolation(JSONObject json, boolean isSelfPolicy) {
        json = orEmpty(json);
        int direction = json.optInt("direction");

        String on_off = json.optString("on-off");
        //如果下发关闭，direction设置为15
        if (!isOn(on_off)) {
            direction = ClipboardConfig.DIRECTION_ALL;
        }
        JSONObject jsonSettings = orEmpty(json.optJSONObject("settings"));
        // A missing allowCopySize reads as 0 and is passed on as given.
        int len_limit = jsonSettings.optInt("allowCopySize");

        // The setters always receive true here; an "off" policy takes effect only through the
        // direction set above.
        boolean isEnable = true;
        if (isSelfPolicy) {
            ConfigManager.setClipboardConfig(isEnable, direction, len_limit);
        } else {
            ConfigManager.setOtherAppClipboardConfig(isEnable, direction, len_limit);
        }
    }

    /** A missing block or settings object reads as an empty one, so its part is turned off. */
    private static JSONObject orEmpty(JSONObject json) {
        return json == null ? new JSONObject() : json;
    }

    private boolean isOn(final String on_off) {
        if (TextUtils.isEmpty(on_off)) {
            return false;
        } else {
            // The match is exact and case-sensitive: "on" gives true, while "ON", "On" or " on"
            // give false.
            return on_off.equals("on");
        }
    }


}
