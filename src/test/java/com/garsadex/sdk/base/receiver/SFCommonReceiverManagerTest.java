/*
 * Checks that a receiver registered through SFCommonReceiverManager gets a matching broadcast, and
 * gets nothing after it is unregistered.
 */
package com.garsadex.sdk.base.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.garsadex.sdk.SFUemSDK;
import com.garsadex.sdk.base.SFSDKMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SFCommonReceiverManagerTest {

    private static final String ACTION = "org.zenrilix.reader.TEST_BROADCAST";

    @Test
    public void deliversRegisteredBroadcastUntilUnregistered() {
        Application app = RuntimeEnvironment.getApplication();
        // The manager instance is obtained before initSDK, and registering afterwards must still
        // work.
        SFCommonReceiverManager manager = SFCommonReceiverManager.getInstance();
        SFUemSDK.getInstance().initSDK(app, SFSDKMode.MODE_SUPPORT_MUTABLE, 12, null);
        List<String> received = new ArrayList<>();
        BroadcastReceiver receiver = manager.registerReceiver(new IntentFilter(ACTION),
                (context, intent) -> received.add(intent.getStringExtra("id")));

        app.sendBroadcast(new Intent(ACTION).putExtra("id", "first"));
        // Robolectric delivers broadcasts on the main looper, so the looper is idled after each
        // send before the state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        manager.unregisterReceiver(receiver);
        app.sendBroadcast(new Intent(ACTION).putExtra("id", "second"));
        shadowOf(Looper.getMainLooper()).idle();

        // Only "first" may arrive, because the second broadcast was sent after unregistering.
        assertEquals(List.of("first"), received);
    }
}
