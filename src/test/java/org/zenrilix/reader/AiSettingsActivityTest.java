/*
 * Fills in the AI settings screen as a new user would. The test chooses the custom service and
 * checks that an http endpoint and then an empty model name are each refused with the screen's
 * message. It then saves with automatic summaries switched on. Finally it reads the saved values
 * back through a separate AiSettings for the same profile.
 */
package org.zenrilix.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.zenrilix.standin.DeviceKeyStore;

@RunWith(RobolectricTestRunner.class)
public class AiSettingsActivityTest {

    /** A new user picks a custom service; an http:// address and an empty model are refused with the screen's text. */
    @Test
    public void customServiceSavedAndBadFieldsRefused() {
        // The key store must be installed before the activity saves the API key.
        DeviceKeyStore.install();
        AiSettingsActivity activity = Robolectric.buildActivity(AiSettingsActivity.class,
                new Intent().putExtra("profile", "local")).setup().get();
        View screen = activity.getWindow().getDecorView();
        // Choosing the custom service is what makes the three text fields used below appear.
        AiScreens.click(screen, "使用自定义兼容接口");
        // The fields come back in tree order: endpoint, model name, then key.
        List<EditText> fields = AiScreens.edits(screen);
        fields.get(0).setText("http://model.campus.test/v1/chat/completions");
        fields.get(1).setText("extractive-1");
        fields.get(2).setText("sk-campus-test");
        AiScreens.click(screen, "保存设置");
        // The http endpoint is refused, and the message appears on the screen rather than the
        // settings being saved.
        assertTrue(AiScreens.text(screen).contains("请填写完整 HTTPS API 地址"));
        fields.get(0).setText("https://localhost:8443/v1/chat/completions");
        fields.get(1).setText("");
        AiScreens.click(screen, "保存设置");
        assertTrue(AiScreens.text(screen).contains("请填写服务方提供的模型名称"));
        fields.get(1).setText("extractive-1");
        // This button saves the settings and also turns on automatic summaries.
        AiScreens.click(screen, "保存并开启自动摘要");
        assertTrue(AiScreens.text(screen).contains("已授权自动摘要"));
        // A separate AiSettings for "local" reads what was stored, so these checks show the values
        // were saved, not just held by the screen.
        AiSettings settings = new AiSettings(activity, "local");
        assertTrue(settings.automaticEnabled());
        assertEquals(AiProvider.CUSTOM, settings.provider());
        assertEquals("https://localhost:8443/v1/chat/completions", settings.load().endpoint);
        assertEquals("sk-campus-test", settings.load().key);
    }
}
