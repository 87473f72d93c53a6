/*
 * Exercises the device checks and the data cleaner of SecuritySdkWrapper, with the SDK initialized
 * in setUp before every test. On the default Robolectric device the emulator check must say yes
 * and the root check no. Faking build properties, sensors and a camera must turn the emulator
 * answer to no. Clearing application data is observed through the ActivityManager shadow.
 */
package com.garsadex.sdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.garsadex.sdk.Internal.GarsadexCore;
import com.garsadex.sdk.base.SFSDKMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemProperties;

/** The device checks and the data cleaner as SecuritySdkWrapper offers them after SDK init. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceChecksTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Initialization must come before any wrapper call, because the wrapper's checks are used
        // only after SDK init.
        SFUemSDK.getInstance().initSDK(app, SFSDKMode.MODE_SUPPORT_MUTABLE, 12, null);
    }

    /** Robolectric's device has no radio, sensors or camera: the weights call it an emulator; no su, no test keys. */
    @Test
    public void emulatorAndRootChecksAnswerOnThisMachine() {
        assertTrue(SecuritySdkWrapper.getInstance().isRunOnEmulator());
        assertFalse(SecuritySdkWrapper.getInstance().isDeviceRooted());
    }

    @Test
    public void aDeviceWithARadioSensorsAndCameraIsNoEmulator() {
        // The overrides give the build properties values of a physical phone.
        ShadowSystemProperties.override("ro.build.flavor", "phone-user");
        ShadowSystemProperties.override("ro.board.platform", "kona");
        ShadowSystemProperties.override("gsm.version.baseband", "21C20B686S000C000");
        // The detector reads the context the SDK was first initialized with.
        Context sdkContext = GarsadexCore.getContext();
        SensorManager sensors = (SensorManager) sdkContext.getSystemService(Context.SENSOR_SERVICE);
        // Adds one sensor for each type constant from TYPE_ACCELEROMETER through TYPE_GRAVITY, a
        // contiguous run of ints.
        for (int type = Sensor.TYPE_ACCELEROMETER; type <= Sensor.TYPE_GRAVITY; type++) {
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
        }
        shadowOf(sdkContext.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);

        assertFalse(SecuritySdkWrapper.getInstance().isRunOnEmulator());
    }

    @Test
    public void clearApplicationDataClearsTheAppsUserData() {
        SecuritySdkWrapper.getInstance().clearApplicationData(app);

        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // The check reads the shadow's cleared flag; no files are inspected.
        assertTrue(shadowOf(am).isApplicationUserDataCleared());
    }
}
