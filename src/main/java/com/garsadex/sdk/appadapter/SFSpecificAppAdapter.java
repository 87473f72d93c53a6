/*
 * Decides whether the running app or a target package needs special handling by comparing package
 * names against fixed one-entry arrays. Each isXxxApp method reads the host package from
 * JniTool.getPackageName on every call and passes it through matchPackage to matchString.
 * isSpecificApp checks a target package first and then defers to the matching host check, so it
 * returns true only when the target and the host are the same listed package. The injectFolderName
 * value stored by setInjectFolderName is the only state besides the arrays, and only
 * isInjectSupportCDNSH reads it. A single shared instance comes from a nested holder class.
 */
package com.garsadex.sdk.appadapter;

import android.os.Build;
import android.text.TextUtils;

import com.garsadex.atrust.JNIBridge.JniTool;
import com.garsadex.sdk.utils.SFLogN;

/**
 * 特殊App适配类
 *
 */
public class SFSpecificAppAdapter {

    /**
     * Each group holds one name; matchString scans the whole array, so a group could hold several
     * names without changing its callers.
     */
    private static final String[] YBSIT_PACKAGES = {"com.huawei.ybsit"};
    private static final String[] NTYDBG_PACKAGES = {"uni.UNIAE07C5B"};
    private static final String[] KKPLUS_PACKAGES = {"com.landray.kkplus"};
    private static final String[] ENDUSER_PACKAGES = {"net.whir.emp.enduser"};
    private static final String[] SUWELL_OFD_READER_PACKAGES = {"com.suwell.ofdreader"};
    private static final String[] JNHB_PACKAGES = {"com.jdee.jnhb"};
    private static final String[] CHROME_PACKAGES = {"com.android.chrome"};
    private static final String[] VERSE_PACKAGES = {"com.lotus.sync.traveler"};
    private static final String[] KOOK_PACKAGES = {"com.kook.im"};
    private static final String[] SHINEMO_PACKAGES = {"com.shinemo.baas.hbjt"};
    private static final String[] JJCCB_PACKAGES = {"com.jjccb.mobile.portal"};

    /**
     * Null until setInjectFolderName is called; isInjectSupportCDNSH treats null and empty alike
     * as no support.
     */
    private String injectFolderName;

    /**
     * The JVM initializes the holder class on the first getInstance call, and class initialization
     * runs once, so concurrent first calls still share one instance.
     */
    private static final class SingletonHolder {
        private static final SFSpecificAppAdapter INSTANCE = new SFSpecificAppAdapter();
    }


    public final static SFSpecificAppAdapter getInstance() {
        return SingletonHolder.INSTANCE;
    }


    /**
     * Same comparison as matchPackage; only the log text differs.
     */
    private boolean matchClient(String name, String[] packageNames) {
        SFLogN.info("SFSpecificAppAdapter", "matchClass name:" + name);
        return matchString(name, packageNames);
    }


    private boolean matchPackage(String name, String[] packageNames) {
        SFLogN.info("SFSpecificAppAdapter", "matchPackage name:" + name);
        return matchString(name, packageNames);
    }

    /**
     * Linear scan using TextUtils.equals, so a null name matches only a null entry and never
     * throws. It stops at the first match. A null or empty array is logged and gives false.
     */
    private boolean matchString(String name, String[] packageNames) {
        boolean result = false;
        if (null != packageNames && packageNames.length > 0) {
            for (int i = 0; i < packageNames.length; i++) {
                if (TextUtils.equals(name, packageNames[i])) {
                    result = true;
                    SFLogN.info("SFSpecificAppAdapter", "has been matched ");
                    break;
                }
            }
        } else {
            SFLogN.info("SFSpecificAppAdapter", "packages is empty");
        }
        return result;
    }


    /**
     * Returns element zero of the one-entry group; emptying that array would make this throw
     * ArrayIndexOutOfBoundsException.
     */
    public String getKkPlusAppPackageName() {
        return KKPLUS_PACKAGES[0];
    }


    public boolean isAndroidChromeApp() {
        // The host package is fetched from native code each time; nothing is cached, so repeated
        // checks repeat the JNI call.
        String packageName = JniTool.getPackageName();
        if (matchPackage(packageName, CHROME_PACKAGES)) {
            SFLogN.info("SFSpecificAppAdapter", "isAndroidChrome match ");
            return true;
        }
        return false;
    }


    public boolean isEnduserApp() {
        String packageName = JniTool.getPackageName();
        if (matchPackage(packageName, ENDUSER_PACKAGES)) {
            SFLogN.info("SFSpecificAppAdapter", "isEnduserApp match ");
            return true;
        }
        return false;
    }


    /**
     * This is a substring test, so a folder name that contains the marker anywhere, for example
     * with a suffix after it, still gives true.
     */
    public boolean isInjectSupportCDNSH() {
        boolean result = false;
        if (!TextUtils.isEmpty(injectFolderName)) {
            if (injectFolderName.contains("UEM_SUPPORT_ANDROID_CDNSH")) {
                result = true;
            }
        }
        return result;
    }


    public boolean isJjccbApp() {
        String packageName = JniTool.getPackageName();
        if (matchPackage(packageName, JJCCB_PACKAGES)) {
            SFLogN.info("SFSpecificAppAdapter", "is jjccb App match ");
            return true;
        }
        return false;
    }


    public boolean isJnhbApp() {
        String packageName = JniTool.getPackageName();
        // All three conditions must hold. The device checks call equalsIgnoreCase on the literal,
        // so a null Build field gives false rather than throwing.
        if (matchPackage(packageName, JNHB_PACKAGES) && "15".equalsIgnoreCase(Build.MODEL) && "Meizu".equalsIgnoreCase(Build.MANUFACTURER)) {
            SFLogN.info("SFSpecificAppAdapter", "isJnhbApp match ");
            return true;
        }
        return false;
    }


    public boolean isKkPlusApp() {
        String packageName = JniTool.getPackageName();
        if (matchPackage(packageName, KKPLUS_PACKAGES)) {
            SFLogN.info("SFSpecificAppAdapter", "isKkPlusApp match ");
            return true;
        }
        return false;
    }


    public boolean isKookApp() {
        String packageName = JniTool.getPackageName();
        if (matchPackage(packageName, KOOK_PACKAGES)) {
            SFLogN.info("SFSpecificAppAdapter", "is kook App match ");
            return true;
        }
        return false;
    }


    public boolean isNtydbgApp() {
        String packageName = JniTool.getPackageName();
        if (matchPackage(packageName, NTYDBG_PACKAGES)) {
            SFLogN.info("SFSpecificAppAdapter", "isNtydbgApp match ");
            return true;
        }
        return false;
    }


    public boolean isShinemoApp() {
        String packageName = JniTool.getPackageName();
        if (matchPackage(packageName, SHINEMO_PACKAGES)) {
            SFLogN.info("SFSpecificAppAdapter", "is shinemo App match ");
            return true;
        }
        return false;
    }


    /**
     * Example: a target equal to the YBSIT entry returns isYbsitApp(), which compares the host
     * package instead. If the host is a different app, the answer is false even though the target
     * matched. Any target outside the two groups gives false.
     */
    public boolean isSpecificApp(String packageName) {
        /**
         *  判断要拉起的packageName对应的App是否需要特殊处理
         */
        if (matchPackage(packageName, YBSIT_PACKAGES)) {
            return isYbsitApp();
        }
        if (matchPackage(packageName, CHROME_PACKAGES)) {
            return isAndroidChromeApp();
        }

        return false;
    }


    public boolean isSuwellOfdReaderApp() {
        String packageName = JniTool.getPackageName();
        if (matchPackage(packageName, SUWELL_OFD_READER_PACKAGES)) {
            SFLogN.info("SFSpecificAppAdapter", "is suwell ofdreader App match ");
            return true;
        }
        return false;
    }


    public boolean isVerseApp() {
        String packageName = JniTool.getPackageName();
        if (matchPackage(packageName, VERSE_PACKAGES)) {
            SFLogN.info("SFSpecificAppAdapter", "isVerseApp match ");
            return true;
        }
        return false;
    }


    public boolean isYbsitApp() {
        String packageName = JniTool.getPackageName();
        if (matchPackage(packageName, YBSIT_PACKAGES)) {
            SFLogN.info("SFSpecificAppAdapter", "isYbsitApp match ");
            return true;
        }
        return false;
    }


    /**
     * Overwrites any earlier value; passing null turns isInjectSupportCDNSH back to false.
     */
    public void setInjectFolderName(String injectFolderName) {
        this.injectFolderName = injectFolderName;
    }


    /**
     * These names are returned as literals and are not read from the arrays above;
     * getSuwellOfdReaderPackageName returns the same text as SUWELL_OFD_READER_PACKAGES[0].
     */
    public String getKkplusLaunchActivityName() {
        return "com.landray.kkplus.EntranceActivity";

    }

    public String getSuwellOfdReaderPackageName() {
        return "com.suwell.ofdreader";
    }
    public String getWPSPackageName() {
        return "cn.wps.moffice_eng";
    }


}
