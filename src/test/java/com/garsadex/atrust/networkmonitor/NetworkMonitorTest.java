/*
 * Checks under Robolectric that SDK initialization starts the NetworkMonitor, and that the monitor
 * reports a newly available Wi-Fi network. The test sets up a shadow network with Wi-Fi and
 * internet capabilities, then calls onAvailable on every registered callback as the system would.
 * It polls until the listener has seen a connect event, then checks both the reported network and
 * the monitor's current network.
 */
package com.garsadex.atrust.networkmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import com.garsadex.sdk.SFUemSDK;
import com.garsadex.sdk.base.SFSDKMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetworkMonitorTest {

    @Test
    public void monitorStartedAtSdkInitReportsNewWifiNetwork() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SFUemSDK.getInstance().initSDK(app, SFSDKMode.MODE_SUPPORT_MUTABLE, 12, null);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Exactly one callback must be registered, so that the loop at 322 feeds the network only
        // to the monitor.
        assertEquals("SDK init starts the monitor", 1, shadowOf(cm).getNetworkCallbacks().size());

        CountDownLatch changed = new CountDownLatch(1);
        AtomicReference<Network> reported = new AtomicReference<>();
        NetworkMonitor.getInstance().registerNetworkMonitorListener(new NetworkMonitor.NetworkListener() {
            @Override
            public void onNetworkChanged(Network network, boolean isConnect) {
                // Disconnect events are ignored; only a connect releases the latch.
                if (isConnect) {
                    reported.set(network);
                    changed.countDown();
                }
            }

            @Override
            public void onNameserverChanged() {
            }
        });

        Network wifi = ShadowNetwork.newInstance(100);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // Both the NetworkInfo and the capabilities are registered for the network, so the shadow
        // manager answers either kind of query about it.
        shadowOf(cm).addNetwork(wifi, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(cm).setNetworkCapabilities(wifi, caps);
        // The callbacks are invoked by hand, on the test thread, in the way the system would
        // deliver onAvailable.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(wifi);
        }

        // The loop runs at most 50 rounds. Each round advances the fake clock by 10 ms, so
        // clock-driven work can run, and then waits up to 20 ms of real time for the latch.
        for (int i = 0; i < 50 && changed.getCount() > 0; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            changed.await(20, TimeUnit.MILLISECONDS);
        }
        assertTrue("listener not told", changed.getCount() == 0);
        assertSame(wifi, reported.get());
        // The monitor must also keep the network as its current one, not just pass it to
        // listeners.
        assertSame(wifi, NetworkMonitor.getInstance().getCurNetwork());
    }
}
