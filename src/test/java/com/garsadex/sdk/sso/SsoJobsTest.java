package com.garsadex.sdk.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;


import com.garsadex.sdk.sso.adapter.DefaultSsoDataProvider;

import java.lang.reflect.Field;

import org.json.JSONObject;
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

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SsoJobsTest {

    private static final String SSO = "{\"record_code\":\"7391\",\"phone\":[{\"page\":\"android.app.Activity\","
            + "\"controls\":[{\"type\":\"edittext\",\"id\":\"/0/0\",\"value\":\"alice\"},"
            + "{\"type\":\"edittext\",\"id\":\"/0/1\",\"value\":\"s3cret\"},{\"type\":\"button\",\"id\":\"/0/2\"}]},"
            + "{\"page\":\"org.example.Web\",\"controls\":[{\"type\":\"edittext\",\"web\":true,\"id\":\"user\"}]}]}";

    private final DefaultSsoDataProvider provider = new DefaultSsoDataProvider();
    private int clicks;

    @Before
    public void startSso() throws Exception {
        // The SDK parts are process singletons; each test starts them on its own application.
        reset(SSOInfoManager.getInstance(), "mInit");
        reset(SSOMonitor.getInstance(), "mInited");
        Field instance = com.garsadex.sdk.sso.Garsadex_i.Foreground.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        SSOInfoManager.getInstance().init(RuntimeEnvironment.getApplication(), provider);
        SSOMonitor.getInstance().setRequestRestartRecording(false);
        SSOInfoManager.getInstance().notifyOnAuthLogout();
    }

    private static void reset(Object target, String flag) throws Exception {
        Field field = target.getClass().getDeclaredField(flag);
        field.setAccessible(true);
        field.setBoolean(target, false);
    }

    private ActivityController<Activity> loginScreen() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        Activity activity = controller.get();
        LinearLayout form = new LinearLayout(activity);
        form.addView(new EditText(activity));
        form.addView(new EditText(activity));
        Button login = new Button(activity);
        login.setOnClickListener(v -> clicks++);
        form.addView(login);
        activity.setContentView(form);
        return controller;
    }

    private void login() throws Exception {
        provider.setAccountSso(new JSONObject(SSO));
        SSOInfoManager.getInstance().notifyOnSsoInfoUpdated();
    }

    @Test
    public void accountSsoDataReachesTheMonitor() throws Exception {
        assertFalse(SSOMonitor.getInstance().hasRecodeWebControl());
        login();
        assertTrue(SSOMonitor.getInstance().hasRecodeWebControl());
    }

    @Test
    public void monitorFillsTheRecordedFieldsAndPressesLogin() throws Exception {
        login();
        ActivityController<Activity> controller = loginScreen().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        LinearLayout form = (LinearLayout) ((android.view.ViewGroup) controller.get()
                .findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("alice", ((EditText) form.getChildAt(0)).getText().toString());
        assertEquals("s3cret", ((EditText) form.getChildAt(1)).getText().toString());
        assertEquals(1, clicks);
    }

    private static EditText field(android.view.View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            EditText found = field(((android.view.ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String typeCode(String code) {
        VerifyDialog dialog = (VerifyDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        field(dialog.getWindow().getDecorView()).setText(code);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void verifyCodeDialogPassesTheAccountsCodeOnly() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        login();
        SSOInfoManager.getInstance().requestRestartRecording();
        loginScreen().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SsoStrings.INVALID_LENGTH_MESSAGE, typeCode(""));
        assertEquals("验证码错误，请重新输入", typeCode("1234"));
        assertTrue(SSOMonitor.getInstance().isRequestRestartRecording());
        typeCode("7391");
        assertFalse(SSOMonitor.getInstance().isRequestRestartRecording());
        assertFalse(ShadowDialog.getLatestDialog() instanceof VerifyDialog);
        assertEquals("7391", SSOConfig.getString("rand_code"));
        SSOInfoManager.getInstance().notifyOnAuthLogout();
    }

    @Test
    public void logoutClearsTheSsoState() throws Exception {
        login();
        SSOInfoManager.getInstance().notifyOnAuthLogout();
        assertFalse(SSOMonitor.getInstance().hasRecodeWebControl());
        ActivityController<Activity> controller = loginScreen().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, clicks);
    }
}
