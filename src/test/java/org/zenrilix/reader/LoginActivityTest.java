/*
 * Walks a new user's sign-in from LoginActivity, through PortalLoginActivity's WebView, into
 * ReaderActivity. Each started intent is taken from the activity's shadow and used to build the
 * next activity. The activity result is then handed back by hand. The test drives the WebView's
 * part step by step: it finishes the page load, answers the probe with JSON built by probe() from
 * the served form, and answers the fill script with "true". It then signs in with
 * PortalStandIn.browserSignIn and reports the page that sign-in landed on. find locates fields and
 * buttons by their hint or text.
 */
package org.zenrilix.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import java.net.URL;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PortalStandIn.WebViewProvider.class)
public class LoginActivityTest {
    @Rule public final PortalStandIn portal = new PortalStandIn();

    /**
     * A new user types the portal account and password; the direct route finds no session, so the
     * WebView login opens, fills the school's form, and once the portal answers the reader opens.
     * Robolectric runs no page script: the test answers the probe from the real login page and
     * does the browser's form post and redirects itself.
     */
    @Test
    public void newUserSignsInThroughPortalLoginIntoReader() throws Exception {
        ActivityController<LoginActivity> loginScreen = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = loginScreen.get();
        // Fields are found by their hint and the button by its text.
        find(login.getWindow().getDecorView(), EditText.class, "学工号").setText(PortalStandIn.ACCOUNT);
        find(login.getWindow().getDecorView(), EditText.class, "信息门户密码").setText(PortalStandIn.PASSWORD);
        find(login.getWindow().getDecorView(), Button.class, "登录").performClick();
        // The direct route runs first; once it finds no session, LoginActivity starts the portal
        // login for a result.
        PortalStandIn.idleUntil(() -> shadowOf(login).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(PortalLoginActivity.class.getName(), started.intent.getComponent().getClassName());

        ActivityController<PortalLoginActivity> portalScreen = Robolectric.buildActivity(PortalLoginActivity.class, started.intent).setup();
        PortalLoginActivity portalLogin = portalScreen.get();
        WebView web = find(portalLogin.getWindow().getDecorView(), WebView.class, null);
        ShadowWebView page = shadowOf(web);
        String loginUrl = PortalAccess.loginUrl();
        assertEquals(loginUrl, page.getLastLoadedUrl());
        // Reporting the finished load makes the activity evaluate PortalLoginPolicy.PROBE.
        page.getWebViewClient().onPageFinished(web, loginUrl);
        assertEquals(PortalLoginPolicy.PROBE, page.getLastEvaluatedJavascript());
        // The callback receives the probe's result as a JSON-encoded string literal, so the
        // object's text is quoted once more.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(probe(loginUrl).toString()));
        // The next script carries the account as a quoted JSON string.
        assertTrue(page.getLastEvaluatedJavascript().contains(JSONObject.quote(PortalStandIn.ACCOUNT)));
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        // Posts the form and follows the redirects on the worker, returning the URL where the
        // browser would land.
        String landed = portal.onWorker(() -> PortalStandIn.browserSignIn(loginUrl, PortalStandIn.ACCOUNT, PortalStandIn.PASSWORD));
        // Reporting the landed page is what lets PortalLoginActivity finish with RESULT_OK.
        page.getWebViewClient().onPageFinished(web, landed);
        PortalStandIn.idleUntil(portalLogin::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(portalLogin).getResultCode());

        // Handing the result back makes LoginActivity start ReaderActivity and finish.
        shadowOf(login).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(portalLogin).getResultIntent());
        Intent reader = shadowOf(login).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertTrue(login.isFinishing());
        portalScreen.destroy();
        loginScreen.destroy();
    }

    /** What PortalLoginPolicy.PROBE reports for the login page, read from the page the server sends. */
    private static JSONObject probe(String loginUrl) throws Exception {
        // Reads the first form of the served login page; the base URI lets absUrl resolve a
        // relative action. The JSON holds the counts of username inputs and password-type password
        // inputs. It also holds flags for hidden execution and _eventId fields and for an .error
        // or #msg element, with challenge always false. A page with no form throws
        // NullPointerException.
        Element form;
        try (java.io.InputStream in = new URL(loginUrl).openStream()) {
            form = Jsoup.parse(in, "UTF-8", loginUrl).selectFirst("form");
        }
        return new JSONObject().put("page", loginUrl).put("action", form.absUrl("action")).put("id", form.id())
                .put("method", form.attr("method")).put("users", form.select("input[name=username]").size())
                .put("passwords", form.select("input[name=password][type=password]").size())
                .put("execution", !form.select("input[name=execution]").isEmpty())
                .put("event", !form.select("input[name=_eventId]").isEmpty())
                .put("challenge", false).put("error", !form.select(".error,#msg").isEmpty());
    }

    /**
     * Searches depth-first, checking a view before its children, and returns the first match. The
     * label is compared with an EditText's hint or a Button's text. Any other type matches only
     * when the label is null, and a null label takes the first view of the type. Returns null when
     * nothing matches.
     */
    private static <T extends View> T find(View view, Class<T> type, String label) {
        if (type.isInstance(view)) {
            CharSequence text = view instanceof EditText ? ((EditText) view).getHint()
                    : view instanceof Button ? ((Button) view).getText() : null;
            if (label == null || text != null && label.contentEquals(text)) return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, label);
                if (found != null) return found;
            }
        }
        return null;
    }
}
