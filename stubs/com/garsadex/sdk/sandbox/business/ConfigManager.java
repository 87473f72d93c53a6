// Stand-in for the SDK's sandbox config store: one config per business key, filled by the policy parser.
package com.garsadex.sdk.sandbox.business;

import com.garsadex.sdk.sandbox.SandboxManager;
import com.garsadex.sdk.sandbox.config.ClipboardConfig;
import com.garsadex.sdk.sandbox.config.Config;
import com.garsadex.sdk.sandbox.config.Garsadex_c;
import com.garsadex.sdk.sandbox.config.Garsadex_d;
import com.garsadex.sdk.sandbox.config.ShareConfig;
import com.garsadex.sdk.sandbox.config.WatermarkConfig;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ConfigManager {

    private static final Map<String, Config> CONFIGS = new ConcurrentHashMap<>();
    private static volatile String sTenantId;

    private ConfigManager() {
    }

    /** Makes each business's config, with its hooked methods, once; every policy starts off. */
    public static synchronized void initConfig() {
        if (!CONFIGS.isEmpty()) {
            return;
        }
        CONFIGS.put(Config.CONFIG_CAPTURE_SCREEN, withMethods(new Config(false), "hook_all"));
        WatermarkConfig waterMark = new WatermarkConfig();
        waterMark.setEnabled(false);
        CONFIGS.put(Config.CONFIG_WATER_MARK, waterMark);
        String[] shareMethods = {"startActivity", "startActivityAsCaller", "startActivityAsUser", "startActivityAndWait",
                "startActivityWithConfig", "getIntentSenderWithFeature", "sendIntentSender", "queryIntentActivities",
                "resolveIntent"};
        CONFIGS.put(Config.CONFIG_SHARE_RESTRICTION, withMethods(new ShareConfig(), shareMethods));
        CONFIGS.put(Config.CONFIG_OTHERAPP_SHARE_RESTRICTION, withMethods(new ShareConfig(), shareMethods));
        CONFIGS.put(Config.CONFIG_FILE_OPERATION, withMethods(new Garsadex_c(), "getContentProvider", "broadcastIntent",
                "broadcastIntentWithFeature", "getIntentSender", "isOplusProviderOptEnabled", "getVolumeList"));
        String[] clipMethods = {"setPrimaryClip", "getPrimaryClip", "getPrimaryClipDescription", "hasPrimaryClip",
                "hasClipboardText"};
        CONFIGS.put(Config.CONFIG_CLIPBOARD, withMethods(new ClipboardConfig(), clipMethods));
        CONFIGS.put(Config.CONFIG_OTHERAPP_CLIPBOARD, withMethods(new ClipboardConfig(), clipMethods));
        CONFIGS.put(Config.CONFIG_WEBINJECT, new Config(false));
    }

    private static Config withMethods(Config config, String... methods) {
        for (String method : methods) {
            config.addEntry(new Config.MethodEntry(true, method));
        }
        return config;
    }

    public static Config getConfig(String key) {
        return CONFIGS.get(key);
    }

    /** Applies the parsed policy of this tenant (package): every business takes its updated config. */
    public static void updatePolicyByPackageId(String tenantId) {
        sTenantId = tenantId;
        com.garsadex.sdk.sandbox.Garsadex_c.Garsadex_b.Garsadex_c("ConfigManager", "apply policy of " + tenantId);
        Garsadex_a.Garsadex_a();
    }

    /** Whether the host is a web (H5) app, whose clipboard views are told of changes. */
    public static boolean isH5App() {
        Config webInject = getConfig(Config.CONFIG_WEBINJECT);
        return webInject != null && webInject.isEnabled();
    }

    public static void setCaptureScreenConfig(boolean enabled) {
        getConfig(Config.CONFIG_CAPTURE_SCREEN).setEnabled(enabled);
    }

    public static void setWaterMarkConfig(boolean enabled, Garsadex_d policy) {
        WatermarkConfig config = (WatermarkConfig) getConfig(Config.CONFIG_WATER_MARK);
        synchronized (config) {
            config.text = policy.content;
            config.enabledTextColor = policy.textColor;
            config.enabledBorderColor = policy.borderColor;
            config.watermarkTextSize = number(policy.fontSize);
            config.borderSize = number(policy.borderSize);
            config.gradient = number(policy.gradient);
            config.horizontalSpacing = number(policy.intervalX);
            config.lineSpacing = number(policy.intervalY);
            config.horizontalSpacingNewVersion = number(policy.columnSpacing);
            config.lineSpacingNewVersion = number(policy.lineSpacing);
            config.enableSparse = policy.sparseEnabled;
            config.userName = policy.showUser ? policy.userName : null;
            config.watermarkDisplayUserName = policy.showDisplayUsername ? policy.displayUserName : null;
            config.watermarkPhoneNumber = policy.showPhoneNumber ? policy.phone : null;
            config.entries = policy.items;
            config.reservedFlag = policy.timestamp;
            config.setEnabled(enabled);
        }
    }

    private static int number(String value) {
        try {
            return value == null || value.trim().isEmpty() ? 0 : Math.round(Float.parseFloat(value.trim()));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static void setShareRestrictionConfig(boolean enabled, int direction, Set<String> in, Set<String> out) {
        setShare((ShareConfig) getConfig(Config.CONFIG_SHARE_RESTRICTION), enabled, direction, in, out);
    }

    public static void setOtherAppShareRestrictionConfig(boolean enabled, int direction, Set<String> in, Set<String> out) {
        setShare((ShareConfig) getConfig(Config.CONFIG_OTHERAPP_SHARE_RESTRICTION), enabled, direction, in, out);
    }

    private static void setShare(ShareConfig config, boolean enabled, int direction, Set<String> in, Set<String> out) {
        config.direction = direction;
        config.setWhiteLists(in, out);
        config.setEnabled(enabled);
    }

    public static boolean getFileIsolationEnableStatus() {
        return SandboxManager.getInstance().getFileIsolationEnableStatus();
    }

    public static String getFileIsolationExtra() {
        return SandboxManager.getInstance().getFileIsolationExtra();
    }

    public static void setFileOperationConfig(boolean switchOpen, boolean distrustedFile, Set<String> whiteList) {
        Garsadex_c config = (Garsadex_c) getConfig(Config.CONFIG_FILE_OPERATION);
        config.distrustedFileEnabled = distrustedFile;
        config.setWhiteList(whiteList);
        config.setEnabled(switchOpen);
    }

    public static void setClipboardConfig(boolean enabled, int direction, int lengthLimit) {
        setClipboard((ClipboardConfig) getConfig(Config.CONFIG_CLIPBOARD), enabled, direction, lengthLimit);
    }

    public static void setOtherAppClipboardConfig(boolean enabled, int direction, int lengthLimit) {
        setClipboard((ClipboardConfig) getConfig(Config.CONFIG_OTHERAPP_CLIPBOARD), enabled, direction, lengthLimit);
    }

    private static void setClipboard(ClipboardConfig config, boolean enabled, int direction, int lengthLimit) {
        config.direction = direction;
        config.lengthLimit = lengthLimit;
        config.setEnabled(enabled);
    }
}
