/*
 * Decides whether the device looks like an emulator by combining system-property checks with a
 * hardware-feature score. isEmulator first runs positiveCheck, which reads seven system properties
 * through reflection and stops at the first one whose lowercased value contains a listed keyword,
 * returning emulator at once. If none match, each empty property has added one point, and
 * aidedCheck then adds one point for each of five signs: few sensors, no camera, no flash, no
 * Bluetooth, no light sensor. A total of four or more points also counts as emulator. The instance
 * is a lazily created singleton whose context comes from GarsadexCore.
 */
package com.garsadex.sdk.Garsadex_d.Garsadex_b;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.text.TextUtils;

import com.garsadex.sdk.Internal.GarsadexCore;
import com.garsadex.sdk.sandbox.common.utils.ReflectHelper;
import com.garsadex.sdk.utils.SFLogN;

import java.util.Arrays;
import java.util.List;

public class EmulatorDetector {

    /**
     * Result of one check: isEmulator marks a definite match, and weight is the suspicion points
     * added when no match was found.
     */
    class DetectResult {
        public boolean isEmulator;
        public int weight;

        public DetectResult(boolean isEmulator, int weight) {
            this.isEmulator = isEmulator;
            this.weight = weight;
        }
    }

    private static final String TAG = "EmulatorDetector";

    private Context context;

    //模拟器特征码
    private final static String[] EMULATOR_HARDWARES = new String[]
            {
                    "ttvm", "nox", "cancro", "intel", "vbox", "vbox86", "android_x86",
            };

    /**
     * Keyword lists are matched as substrings of the lowercased property value, so each entry must
     * be lowercase, and an entry also matches longer values; for example "vbox" hits "vbox86p".
     */
    private static final String[] EMULATOR_FLAVERS = new String[]
            {
                    "vbox", "sdk_gphone",
            };

    private static final String[] EMULATOR_MODELS = new String[]
            {
                    "google_sdk", "emulator", "android sdk built for x86",
            };

    private static final String[] EMULATOR_MANUFACTURERS = new String[]
            {
                    "genymotion", "netease",
            };

    private static final String[] EMULATOR_BOARDS = new String[]
            {
                    "android", "goldfish",
            };

    private static final String[] EMULATOR_PLATFORMS = new String[]
            {
                    "android",
            };

    private static final String[] EMULATOR_BASEBANDS = new String[]
            {
                    "1.0.0.0",
            };

    /**
     * The holder class is loaded, and the detector built, only on the first call here.
     */
    public static EmulatorDetector getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private static class InstanceHolder {
        private static final EmulatorDetector INSTANCE = new EmulatorDetector();
    }

    /**
     * The context is read once, at construction, so the singleton keeps whatever
     * GarsadexCore.getContext() returned then.
     */
    public EmulatorDetector() {
        context = GarsadexCore.getContext();
    }

    //获取手机的传感器的数量,不超过7个，怀疑是模拟器
    private int getSensorCount() {
        SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Counts every sensor the device reports; aidedCheck treats 7 or fewer as suspicious.
        return sm.getSensorList(Sensor.TYPE_ALL).size();
    }

    //是否有光传感器
    private boolean hasLightSensor() {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT) != null) {
            return true;
        }
        return false;
    }

    //是否有蓝牙
    private boolean hasBluetooth() {
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)) {
            return true;
        }
        return false;
    }

    //是否有相机
    private boolean hasCamera() {
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            return true;
        }
        return false;
    }

    //是否有闪光灯
    private boolean hasCameraFlash() {
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            return true;
        }
        return false;
    }

    // 依次判断各系统属性是否匹配模拟器，任一命中即认定为模拟器，否则累计可疑权重
    private DetectResult positiveCheck() {
        // Starts as emulator and checks properties in a fixed order, reading the next one only
        // when the previous did not match; the first match returns with isEmulator true and weight
        // holding the points from earlier empty properties.
        DetectResult rs = new DetectResult(true, 0);
        DetectResult rsHardware = checkSystemProperty("ro.hardware", Arrays.asList(EMULATOR_HARDWARES));
        if (!rsHardware.isEmulator) {
            rs.weight += rsHardware.weight;
            DetectResult rsFlavor = checkSystemProperty("ro.build.flavor", Arrays.asList(EMULATOR_FLAVERS));
            if (!rsFlavor.isEmulator) {
                rs.weight += rsFlavor.weight;
                DetectResult rsModel = checkSystemProperty("ro.product.model", Arrays.asList(EMULATOR_MODELS));
                if (!rsModel.isEmulator) {
                    rs.weight += rsModel.weight;
                    DetectResult rsManufacturer = checkSystemProperty("ro.product.manufacturer", Arrays.asList(EMULATOR_MANUFACTURERS));
                    if (!rsManufacturer.isEmulator) {
                        rs.weight += rsManufacturer.weight;
                        DetectResult rsBoard = checkSystemProperty("ro.product.board", Arrays.asList(EMULATOR_BOARDS));
                        if (!rsBoard.isEmulator) {
                            rs.weight += rsBoard.weight;
                            DetectResult rsPlatform = checkSystemProperty("ro.board.platform", Arrays.asList(EMULATOR_PLATFORMS));
                            if (!rsPlatform.isEmulator) {
                                rs.weight += rsPlatform.weight;
                                DetectResult rsBaseband = checkSystemProperty("gsm.version.baseband", Arrays.asList(EMULATOR_BASEBANDS));
                                if (!rsBaseband.isEmulator) {
                                    // Reached only after all seven properties miss, so weight here
                                    // is the number of empty properties, 0 to 7.
                                    rs.isEmulator = false;
                                    rs.weight += rsBaseband.weight;
                                    return rs;
                                }
                            }
                        }
                    }
                }
            }
        }
        return rs;
    }

    //判断是否模拟器
    private DetectResult aidedCheck() {
        // Never reports a definite emulator; it only adds one point per missing feature, 0 to 5.
        DetectResult rs = new DetectResult(false, 0);

        int sensorNum = getSensorCount();
        if (sensorNum <= 7) {
            SFLogN.info(TAG, "sensorNum is less than EMULATOR_SENSOR_NUM_THRESHOLD, suspect added, value is: " + sensorNum);
            rs.weight++;
        }
        if (!hasCamera()) {
            SFLogN.info(TAG, "not support camera, suspect added");
            rs.weight++;
        }

        if (!hasCameraFlash()) {
            SFLogN.info(TAG, "not support cameraFlash, suspect added");
            rs.weight++;
        }

        if (!hasBluetooth()) {
            SFLogN.info(TAG, "not support Bluetooth, suspect added");
            rs.weight++;
        }

        if (!hasLightSensor()) {
            SFLogN.info(TAG, "not has lightSensor, suspect added");
            rs.weight++;
        }
        return rs;
    }

    public boolean isEmulator() {
        DetectResult positiveResult = positiveCheck();
        if (positiveResult.isEmulator) {
            SFLogN.info(TAG, "current device is emulator for postiveCheck, no need aidedCheck");
            return true;
        }

        DetectResult aidedResult = aidedCheck();
        // Ranges from 0 to 12. Example: empty baseband and board give 2, then 6 sensors and no
        // flash add 2, for a total of 4, which counts as emulator.
        int totalSuspectWeight = positiveResult.weight + aidedResult.weight;
        SFLogN.info(TAG, "isEmulator totalSuspectWeight is: " + totalSuspectWeight);
        if (totalSuspectWeight >= 4) {
            return true;
        } else {
            return false;
        }

    }

    //确定模拟器的过程
    private DetectResult checkSystemProperty(String property, List<String> keys) {
        String result = getSystemProperty(property);
        // TextUtils.isEmpty covers null as well as "", so an unset or unreadable property costs
        // one point but never proves an emulator.
        if (TextUtils.isEmpty(result)) {
            SFLogN.info(TAG, "current device is suspect emulator checked by " + property);
            return new DetectResult(false, 1);
        }

        for (String key : keys) {
            // The value is lowercased for each key, so "Nox" in ro.hardware becomes "nox" and
            // matches.
            if (result.toLowerCase().contains(key)) {
                SFLogN.info(TAG, "current device is emulator checked by " + property + ",result is: " + result);
                return new DetectResult(true, 0);
            }
        }
        return new DetectResult(false, 0);
    }

    private String getSystemProperty(String property) {
        // SystemProperties is a hidden platform class, so its static get(String) is invoked by
        // reflection.
        return (String) ReflectHelper.invokeStaticMethod("android.os.SystemProperties", "get",
                new Class[]{String.class}, property);
    }
}
