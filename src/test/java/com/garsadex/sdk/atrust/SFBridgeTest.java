/*
 * Tests SFBridge dispatch and subscription on top of NativeModules. The first test shows that a
 * call to a registered module answers through its callback with what the module returned, that an
 * unknown module still answers with code -1, and that NativeModules.publish reaches the
 * subscriber. The second test shows that a dispatch overlapping a slower one returns only after
 * its own answer.
 */
package com.garsadex.sdk.atrust;

import static org.junit.Assert.assertEquals;

import com.garsadex.sdk.SFUemSDK;
import com.garsadex.sdk.base.SFSDKMode;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** SFBridge through the stand-in native library: a dispatch answers through its callback, a published message reaches the subscriber. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SFBridgeTest {

    @Test
    public void dispatchAnswersThroughCallbackAndSubscriberGetsMessages() throws Exception {
        SFUemSDK.getInstance().initSDK(RuntimeEnvironment.getApplication(), SFSDKMode.MODE_SUPPORT_MUTABLE, 12, null);
        // The handler echoes params together with the session and method it got, so the answer
        // reveals what the bridge passed in.
        NativeModules.register(SFBridge.LAUNCH_MODULE, (session, method, params) ->
                new JSONObject(params).put("session", session).put("method", method).toString());
        SFBridge bridge = new SFBridge(42L);
        bridge.init();
        List<String> answers = new ArrayList<>();
        List<String> messages = new ArrayList<>();
        bridge.setSFSubscribleMessageListener((topic, msg) -> messages.add(topic + ":" + msg));

        bridge.dispatch(SFBridge.LAUNCH_MODULE, SFBridge.LAUNCH_ON_APP_LAUNCHED, "{\"pkg\":\"a\"}",
                args -> answers.add((String) args[0]));
        // Even an unknown module answers through the callback, here with code -1, instead of
        // leaving it uncalled.
        bridge.dispatch("NoSuchModule", "x", "{}", args -> answers.add((String) args[0]));
        NativeModules.publish("tunnel", "up");

        // The answers are checked straight after the calls, so both callbacks must have run before
        // dispatch returned.
        assertEquals(2, answers.size());
        JSONObject launch = new JSONObject(answers.get(0));
        // 42 is the session given to the SFBridge constructor at 433.
        assertEquals(42L, launch.getLong("session"));
        assertEquals(SFBridge.LAUNCH_ON_APP_LAUNCHED, launch.getString("method"));
        assertEquals("a", launch.getString("pkg"));
        assertEquals(-1, new JSONObject(answers.get(1)).getInt("code"));
        assertEquals(List.of("tunnel:up"), messages);
    }

    @Test
    public void aDispatchWokenByAnotherCallWaitsForItsOwn() throws Exception {
        SFUemSDK.getInstance().initSDK(RuntimeEnvironment.getApplication(), SFSDKMode.MODE_SUPPORT_MUTABLE, 12, null);
        // The 300 ms sleep makes the two calls overlap.
        NativeModules.register("Slow", (session, method, params) -> {
            Thread.sleep(300);
            return "{}";
        });
        SFBridge bridge = new SFBridge(7L);
        bridge.init();
        List<String> answers = new ArrayList<>();
        Thread first = new Thread(() -> bridge.dispatch("Slow", "first", "{}", args -> { }));
        first.start();
        // The 100 ms head start lets the first call reach the handler before the second dispatch
        // begins.
        Thread.sleep(100);

        bridge.dispatch("Slow", "second", "{}", args -> answers.add((String) args[0]));

        // Exactly one answer must be present, and it must be the second call's own; the first
        // call's callback records nothing.
        assertEquals(List.of("{}"), answers);
        first.join();
    }
}
