/*
 * Checks AiSettings quota reservation against a daily limit of 1. It also checks that changing the
 * endpoint without a new key is refused, and that deleting the key makes an earlier loaded config
 * stale.
 */
package org.zenrilix.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zenrilix.standin.DeviceKeyStore;

@RunWith(RobolectricTestRunner.class)
public class AiSettingsTest {

    /** Reserving an attempt keeps the request current until the day's limit; a stored key never follows a new address. */
    @Test
    public void quotaAndKeyBinding() {
        DeviceKeyStore.install();
        Context app = RuntimeEnvironment.getApplication();
        AiSettings settings = new AiSettings(app, "local");
        settings.save(true, "https://localhost:8443/v1/chat/completions", "extractive-1", "sk-campus-test", AiProvider.CUSTOM);
        settings.setDailyLimit(1);
        AiSettings.Config config = settings.load();
        // The first reservation takes the only attempt allowed today, and the config is still
        // current. The second reservation is refused, and usage stays at 1.
        assertTrue(settings.reserve(config));
        assertTrue(settings.isCurrent(config));
        assertFalse(settings.reserve(config));
        assertEquals(1, settings.usedToday());
        try {
            // The endpoint changes while the key is left empty, so the stored key would have to
            // carry over to the new address. save refuses this with the quoted message.
            settings.save(true, "https://model.campus.test/v1/chat/completions", "extractive-1", "", AiProvider.CUSTOM);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("更换 API 地址后需重新填写对应密钥", e.getMessage());
        }
        // After the key is deleted, the config loaded earlier no longer counts as current.
        settings.deleteKey();
        assertFalse(settings.hasKey());
        assertFalse(settings.isCurrent(config));
    }
}
