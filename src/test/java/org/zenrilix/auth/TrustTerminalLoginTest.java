package org.zenrilix.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static org.zenrilix.auth.CampusScreens.root;

import android.app.Activity;
import android.content.Intent;

import com.garsadex.sdk.auth.trustterminal.activity.TerminalInfoActivity;
import com.garsadex.sdk.base.SFAuthType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrustTerminalLoginTest {

    @Test
    public void anAccountAwaitingTerminalApprovalIsShownTheApprovalScreen() {
        CampusAuthActivity auth = CampusScreens.configureSite();

        CampusScreens.login(auth, "2021210003", "357913");

        Intent next = shadowOf(auth).getNextStartedActivity();
        assertNotNull("no trust-terminal page opened", next);
        assertEquals(TerminalInfoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(SFAuthType.AUTH_TYPE_APPLY_TRUST_DEVICE, next.getSerializableExtra("auth_key_next_auth_type"));
        Activity page = Robolectric.buildActivity(TerminalInfoActivity.class, next).setup().get();
        assertNotNull(CampusScreens.byText(root(page), "申请已提交，正在等待管理员审批"));
    }
}
