package org.zenrilix.auth;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.garsadex.sdk.SFSecuritySDKFactory;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Drives the campus screens the way a person does: by the texts they show. */
public final class CampusScreens {
    static final String SITE_JSON = "{\"format\":\"campus-reader-site\",\"version\":1,"
            + "\"domain\":\"campus.example.edu\",\"vpn_url\":\"https://vpn.campus.example.edu\","
            + "\"portal_list_url\":\"https://portal.campus.example.edu/notices\","
            + "\"login_url\":\"https://sso.campus.example.edu/login\"}";

    private CampusScreens() {
    }

    /** Runs what the main thread has queued, including delayed rechecks. */
    public static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    public static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    static View root(AlertDialog dialog) {
        return dialog.getWindow().getDecorView();
    }

    static AlertDialog dialog() {
        settle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    public static void click(View root, String text) {
        TextView view = byText(root, text);
        if (view == null) throw new AssertionError("no view showing " + text);
        view.performClick();
        settle();
    }

    static TextView byText(View root, String text) {
        for (TextView view : all(root, TextView.class)) {
            if (text.contentEquals(view.getText()) && view.isShown()) return view;
        }
        return null;
    }

    /** The text of the shown view whose text starts with the prefix, or null. */
    static String shownStartingWith(View root, String prefix) {
        for (TextView view : all(root, TextView.class)) {
            if (view.getText().toString().startsWith(prefix) && view.isShown()) return view.getText().toString();
        }
        return null;
    }

    public static EditText byHint(View root, String hint) {
        for (EditText view : all(root, EditText.class)) {
            if (view.getHint() != null && hint.contentEquals(view.getHint())) return view;
        }
        throw new AssertionError("no field hinted " + hint);
    }

    public static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(all(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    /** Pastes site JSON into the configuration screen's import dialog and previews it. */
    static AlertDialog paste(Activity config, String json) {
        click(root(config), "高级配置与单校导入");
        click(root(config), "粘贴配置");
        AlertDialog paste = dialog();
        all(root(paste), EditText.class).get(0).setText(json);
        confirm(paste);
        return paste;
    }

    /**
     * Imports and saves the example site with consent, as a new user does on the configuration
     * screen, and opens the campus connection screen that the save starts.
     */
    static CampusAuthActivity configureSite() {
        CampusConfigActivity config = Robolectric.buildActivity(CampusConfigActivity.class).setup().get();
        paste(config, SITE_JSON);
        confirm(dialog());
        all(root(config), CheckBox.class).get(0).setChecked(true);
        click(root(config), "确认并继续");
        Intent next = shadowOf(config).getNextStartedActivity();
        return Robolectric.buildActivity(CampusAuthActivity.class, next).setup().get();
    }

    /** Enters an ID and a dynamic password and starts the connection. */
    public static void login(CampusAuthActivity auth, String id, String password) {
        byHint(root(auth), "请输入学工号").setText(id);
        byHint(root(auth), "请输入六位动态密码").setText(password);
        click(root(auth), "连接校园网");
    }

    /** Answers the graphic rand code shown in the challenge box. */
    static void answer(CampusAuthActivity auth, String code) {
        byHint(root(auth), "请输入验证内容").setText(code);
        click(root(auth), "提交验证");
    }

    /** The code drawn in the rand-code image, as a person reads it off the screen. */
    static String shownRandCode() {
        return SFSecuritySDKFactory.getInstance().getSecuritySDK().getAuthEntry().getRandCode();
    }

    /** Presses the dialog's positive button. */
    static void confirm(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }
}
