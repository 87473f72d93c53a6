/*
 * Runs the SDK's SSO flow under Robolectric. initSDK reads an accounts file named by a system
 * property, a password login picks an account, and plain activities with two EditTexts and a
 * button then appear, on which the SDK may fill fields and press the button; presses are counted
 * in clicks. The @Before method moves the SSO singletons to each test's new Application when an
 * earlier test started them. The @After method logs out and clears the property, so no account or
 * file carries over. One test drives the real campus login and VPN screens, and the last covers
 * the verify-code dialog.
 */
package com.garsadex.sdk.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.text.InputFilter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.garsadex.sdk.SFSecuritySDK;
import com.garsadex.sdk.SFUemSDK;
import com.garsadex.sdk.base.SFSDKMode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.zenrilix.auth.CampusApplication;
import org.zenrilix.auth.CampusAuthActivity;
import org.zenrilix.auth.CampusScreens;
import org.zenrilix.auth.StandInSiteImport;
import org.zenrilix.reader.LoginActivity;
import org.zenrilix.reader.PortalStandIn;

import java.nio.file.Files;
import java.nio.file.Paths;

/** SSO as the SDK runs it: started at SDK init, fed by the core stand-in's account file at login. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SsoJobsTest {

    /**
     * Counts presses of every login button a test built; JUnit makes a new instance for each test,
     * so it starts at 0.
     */
    private int clicks;

    @Before
    public void initSdk() {
        // Set before initSDK so the SDK sees the accounts file when it starts.
        System.setProperty(SFSecuritySDK.ACCOUNTS_SETTING, "src/test/resources/com/garsadex/sdk/sso/sso-accounts.json");
        Application app = RuntimeEnvironment.getApplication();
        SFUemSDK.getInstance().initSDK(app, SFSDKMode.MODE_SUPPORT_MUTABLE, 12, null);
        SSOInfoManager sso = SSOInfoManager.getInstance();
        if (sso.getAppContext() != app) {
            // The SDK is a process singleton that an earlier test started: its SSO parts move to this test's application.
            ReflectionHelpers.setField(sso, "mInit", false);
            // The SSOInfoManager init flag, this monitor flag and the Foreground instance are all
            // cleared before init, so init treats the SSO parts as not started.
            ReflectionHelpers.setField(SSOMonitor.getInstance(), "mInited", false);
            ReflectionHelpers.setStaticField(com.garsadex.sdk.sso.Garsadex_i.Foreground.class, "instance", null);
            // Passes the existing data provider back in, so the move to the new Application keeps
            // it.
            sso.init(app, sso.getDataProvider());
        }
    }

    @After
    public void logout() {
        SFUemSDK.getInstance().logout();
        System.clearProperty(SFSecuritySDK.ACCOUNTS_SETTING);
    }

    private static void login(String id, String password) {
        SFUemSDK.getInstance().startPasswordAuth("https://vpn.campus.example.edu", id, password);
        // idle() runs the tasks due now without moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A screen of android.app.Activity with two fields and a login button, shown after the login. */
    private LinearLayout showLoginScreen() {
        return showLoginScreen(Robolectric.buildActivity(Activity.class));
    }

    /**
     * The form is set as content between create and start, so it is already attached when the
     * activity resumes. The final idle lets the SDK's work on the resumed screen run before the
     * caller reads the fields.
     */
    private LinearLayout showLoginScreen(ActivityController<Activity> controller) {
        Activity activity = controller.create().get();
        LinearLayout form = new LinearLayout(activity);
        form.addView(new EditText(activity));
        form.addView(new EditText(activity));
        Button login = new Button(activity);
        login.setOnClickListener(v -> clicks++);
        form.addView(login);
        activity.setContentView(form);
        controller.start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        return form;
    }

    /**
     * Children 0 and 1 are the two fields and child 2 is the button, so only 0 or 1 may be passed.
     */
    private static String text(LinearLayout form, int index) {
        return ((EditText) form.getChildAt(index)).getText().toString();
    }

    /**
     * As the app joins it: 校园连接, opened from the login screen's "校外 VPN / 连接设置", logs in the
     * shipped SSO account; back on the login screen the SDK fills in the portal account and password
     * and presses 登录, which takes the password out of its field.
     */
    @Test
    @Config(application = CampusApplication.class, shadows = PortalStandIn.WebViewProvider.class)
    public void vpnLoginFromTheLoginScreenFillsItAndPressesLogin() throws Exception {
        // The property set in @Before is cleared, so the accounts file does not apply to this
        // test.
        System.clearProperty(SFSecuritySDK.ACCOUNTS_SETTING);
        // The path is relative to the working directory the tests run in.
        StandInSiteImport.install(RuntimeEnvironment.getApplication(),
                Files.readAllBytes(Paths.get("stubs", "portal", "campus-site.json")));
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = screen.get();
        StringBuilder typed = new StringBuilder();
        EditText password = CampusScreens.byHint(CampusScreens.root(login), "信息门户密码");
        // The filter sees every text that enters the password field. Because the SDK empties the
        // field after pressing login, typed is the only record of what was filled in.
        password.setFilters(new InputFilter[] {(source, start, end, dest, dstart, dend) -> {
            typed.append(source);
            return null;
        }});
        CampusScreens.click(CampusScreens.root(login), "校外 VPN / 连接设置");
        // The login screen opened the VPN screen for a result. Its Intent is kept, and the login
        // screen is paused and stopped as if the VPN screen covered it.
        Intent vpn = shadowOf(login).getNextStartedActivityForResult().intent;
        screen.pause().stop();

        CampusAuthActivity auth = Robolectric.buildActivity(CampusAuthActivity.class, vpn).setup().get();
        CampusScreens.login(auth, "2021210004", "468024");
        // Hands the auth screen's result back by hand, since Robolectric does not route it between
        // separately built controllers, and then restarts the login screen as the return trip
        // would.
        shadowOf(login).receiveResult(vpn, shadowOf(auth).getResultCode(), shadowOf(auth).getResultIntent());
        screen.restart().resume();
        CampusScreens.settle();

        // The student-number field holds the portal account, not the VPN ID 2021210004 used to
        // connect. The password went through the field and was then cleared.
        assertEquals("2026000001", CampusScreens.byHint(CampusScreens.root(login), "学工号").getText().toString());
        assertEquals("campus-pass-1", typed.toString());
        assertEquals("", password.getText().toString());
    }

    @Test
    public void aScreenShownAgainIsRefilledButLoginIsPressedOnce() {
        login("sso-user", "pw-1");
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class);
        showLoginScreen(first);
        first.pause();
        LinearLayout form = showLoginScreen();
        assertEquals("alice", text(form, 0));
        assertEquals(1, clicks);
    }

    @Test
    public void aCustomFieldKeepsWhatTheUserTypedForTheNextLogin() {
        // This account's SSO data was recorded on a tablet only: the phone falls back to it.
        login("custom-user", "pw-3");
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class);
        // For this account the first screen is filled with "bob" but not pressed. Text typed into
        // the second field before the screen stops is filled into the next screen, which is then
        // pressed once.
        LinearLayout form = showLoginScreen(first);
        assertEquals("bob", text(form, 0));
        assertEquals(0, clicks);
        ((EditText) form.getChildAt(1)).setText("typed");
        first.pause().stop();
        form = showLoginScreen();
        assertEquals("typed", text(form, 1));
        assertEquals(1, clicks);
    }

    @Test
    public void logoutClearsTheSsoState() {
        login("sso-user", "pw-1");
        SFUemSDK.getInstance().logout();
        // After logout the monitor holds no recorded web control, and a new screen gets neither a
        // fill nor a press.
        assertFalse(SSOMonitor.getInstance().hasRecordWebControl());
        LinearLayout form = showLoginScreen();
        assertEquals("", text(form, 0));
        assertEquals(0, clicks);
    }

    /** Types the code into the shown verify dialog and confirms it; gives the toast that follows. */
    private static String typeCode(String code) {
        // The cast fails the test if the latest shown dialog is not the verify dialog.
        VerifyDialog dialog = (VerifyDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        CampusScreens.all(dialog.getWindow().getDecorView(), EditText.class).get(0).setText(code);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void verifyCodeDialogPassesOnlyTheAccountsCode() {
        // Runs AsyncTask work on the calling thread, so the code check finishes inside the idle
        // that follows each confirm.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        login("record-user", "pw-2");
        showLoginScreen();
        // An empty code gets the length message. The wrong code "1234" gets an error toast and
        // leaves the restart request set. The account's code clears the request, closes the dialog
        // and is stored under rand_code.
        assertEquals(SsoStrings.INVALID_LENGTH_MESSAGE, typeCode(""));
        assertEquals("验证码错误，请重新输入", typeCode("1234"));
        assertTrue(SSOMonitor.getInstance().isRequestRestartRecording());
        typeCode("7391");
        assertFalse(SSOMonitor.getInstance().isRequestRestartRecording());
        assertFalse(ShadowDialog.getLatestDialog() instanceof VerifyDialog);
        assertEquals("7391", SSOConfig.getString("rand_code"));
    }
}
