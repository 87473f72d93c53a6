/*
 * Checks clipboard isolation against the clipboard service field that the sandbox replaces. After
 * a login with a policy, the field holds a dynamic proxy distinct from SandboxManager's base
 * service, and a clip set through it reads back as the same object. A policy update with clipboard
 * isolation off puts the base service back in the field, and that service never saw the clip.
 */
package com.garsadex.sdk.sandbox.business.Garsadex_b;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ClipData;
import android.content.Context;
import android.content.IClipboard;
import android.os.IInterface;

import com.garsadex.sdk.SecuritySdkWrapper;
import com.garsadex.sdk.sandbox.SandboxLogin;
import com.garsadex.sdk.sandbox.SandboxManager;
import com.garsadex.sdk.sandbox.base.mirror.clip.ClipboardManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ClipboardBusinessTest {

    /**
     * Reads the private mService of the application's ClipboardManager through the mirror field,
     * which is the place the sandbox swaps its proxy in and out. The manager is looked up again on
     * each call, so later reads see any swap.
     */
    private static IInterface clipboardService() {
        Object manager = RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        return ClipboardManager.ClipboardManagerDefault.mService.get(manager);
    }

    @Test
    public void isolationProxiesTheClipboardServiceKeepsClipsInTheSandboxAndLiftingItRestoresTheService() throws Exception {
        SandboxLogin.initSdk();
        SandboxLogin.loginWithPolicy();

        IInterface proxied = clipboardService();
        assertTrue(Proxy.isProxyClass(proxied.getClass()));
        assertNotSame(SandboxManager.getBaseClipBoardManager(), proxied);
        ClipData clip = ClipData.newPlainText("note", "选课名单");
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        ((IClipboard) proxied).setPrimaryClip(clip, pkg, null, 0, 0);
        // assertSame requires the proxy to return the very ClipData it stored. The null read from
        // the base service at the end shows the clip never left the sandbox.
        assertSame("the clip stays in the sandbox", clip, ((IClipboard) proxied).getPrimaryClip(pkg, null, 0, 0));

        // Every block is present but empty or without settings, and only clipboardIsolation says
        // "off". Lifting the proxy therefore depends on that one switch.
        SecuritySdkWrapper.getInstance().updatePolicy("{\"androidScreenIntercept\":{},"
                + "\"waterMark\":{\"settings\":{}},\"fileIsolation\":{\"settings\":{}},\"shareIsolation\":{},"
                + "\"clipboardIsolation\":{\"on-off\":\"off\",\"settings\":{}}}");
        SandboxLogin.settle();
        assertSame(SandboxManager.getBaseClipBoardManager(), clipboardService());
        assertNull(((IClipboard) clipboardService()).getPrimaryClip(pkg, null, 0, 0));
    }
}
