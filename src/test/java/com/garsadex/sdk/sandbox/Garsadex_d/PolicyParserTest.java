/*
 * Checks how PolicyParser.parseEmmPolicy turns a policy JSON into the business configs that
 * ConfigManager hands out by key: each test parses a string, then reads configs back and inspects
 * their fields. The boolean argument picks which configs are written. With true, this app's keys
 * such as "clipboard" and "share_restriction" change. With false, only the "other_app_" keys
 * change. Tests parse several policies in a row, so each assertion shows whether a later parse
 * overwrote, kept or switched off what an earlier one set.
 */
package com.garsadex.sdk.sandbox.Garsadex_d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.garsadex.sdk.sandbox.business.ConfigManager;
import com.garsadex.sdk.sandbox.config.ClipboardConfig;
import com.garsadex.sdk.sandbox.config.ShareConfig;
import com.garsadex.sdk.sandbox.config.WatermarkConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PolicyParserTest {
    /**
     * Holds the four blocks the tests share, without androidScreenIntercept, so a test can prepend
     * that block or leave it out. Opacity and font size are JSON strings, while direction,
     * allowCopySize and enableDistrustedFile are numbers; the assertions expect both forms to end
     * up as ints.
     */
    private static final String BLOCKS = "\"waterMark\":{\"on-off\":\"on\",\"settings\":{\"waterMarkContent\":\"内部\","
            + "\"waterMarkContentColor\":\"#FF0000\",\"waterMarkContentOpacity\":\"50\",\"waterMarkFontSize\":\"16\"}},"
            + "\"fileIsolation\":{\"settings\":{\"enableDistrustedFile\":1}},"
            + "\"shareIsolation\":{\"on-off\":\"on\",\"direction\":1,\"settings\":{\"whiteList\":"
            + "{\"shareOut\":{\"packageName\":[\"edu.campus.mail\"]}}}},"
            + "\"clipboardIsolation\":{\"on-off\":\"on\",\"direction\":2,\"settings\":{\"allowCopySize\":50}}";

    @Before
    public void setUp() {
        // Runs before every test, so each test starts from the configs initConfig builds instead
        // of those a previous test's parse left in the shared store.
        ConfigManager.initConfig();
    }

    @Test
    public void aPolicyFillsEveryBusinessConfig() {
        PolicyParser.getInstance().parseEmmPolicy("{\"androidScreenIntercept\":{\"on-off\":\"on\"}," + BLOCKS + "}", true);

        assertTrue(ConfigManager.getConfig("capture_screen").isEnabled());
        WatermarkConfig waterMark = (WatermarkConfig) ConfigManager.getConfig("water_mark");
        assertEquals("内部", waterMark.text);
        // The expected value is red 0xFF0000 from waterMarkContentColor under an alpha byte of
        // 0x80 (128, about half of 255), which comes from opacity "50".
        assertEquals(0x80FF0000, waterMark.watermarkColor);
        assertEquals(16, waterMark.watermarkTextSize);
        ShareConfig share = (ShareConfig) ConfigManager.getConfig("share_restriction");
        assertTrue(share.isEnabled());
        assertEquals(1, share.direction);
        // The one-element packageName array under shareOut is expected as a set holding just that
        // package.
        assertEquals(Collections.singleton("edu.campus.mail"), share.shareOutWhiteList);
        ClipboardConfig clipboard = (ClipboardConfig) ConfigManager.getConfig("clipboard");
        assertEquals(2, clipboard.direction);
        assertEquals(50, clipboard.lengthLimit);
        // fileIsolation carries no on-off field, yet enableDistrustedFile 1 alone sets
        // distrustedFileEnabled.
        assertTrue(((com.garsadex.sdk.sandbox.config.Garsadex_c) ConfigManager.getConfig("file_operation")).distrustedFileEnabled);
    }

    @Test
    public void aMissingScreenBlockTurnsCaptureBlockingOffAndAnotherAppsPolicyLeavesThisAppsAlone() {
        PolicyParser.getInstance().parseEmmPolicy("{\"androidScreenIntercept\":{\"on-off\":\"on\"}," + BLOCKS + "}", true);
        // This second parse omits the screen block but repeats BLOCKS, so capture blocking goes
        // off while the watermark stays on: a missing block means off, not unchanged.
        PolicyParser.getInstance().parseEmmPolicy("{" + BLOCKS + "}", true);
        assertFalse(ConfigManager.getConfig("capture_screen").isEnabled());
        assertTrue(((WatermarkConfig) ConfigManager.getConfig("water_mark")).watermarkEnabled);

        // Parsed with false, these off blocks land only in the other_app_ configs; this app's
        // share restriction and its clipboard direction 2 from the earlier parse are expected to
        // stay.
        PolicyParser.getInstance().parseEmmPolicy("{\"shareIsolation\":{\"on-off\":\"off\"},"
                + "\"clipboardIsolation\":{\"on-off\":\"off\",\"settings\":{}}}", false);
        assertTrue(ConfigManager.getConfig("share_restriction").isEnabled());
        assertFalse(ConfigManager.getConfig("other_app_share_restriction").isEnabled());
        assertEquals(ClipboardConfig.DIRECTION_ALL, ((ClipboardConfig) ConfigManager.getConfig("other_app_clipboard")).direction);
        assertEquals(2, ((ClipboardConfig) ConfigManager.getConfig("clipboard")).direction);
    }

    @Test
    public void missingBlocksAndSettingsTurnTheirPartsOff() {
        PolicyParser.getInstance().parseEmmPolicy("{" + BLOCKS + "}", true);
        // The blocks here carry no settings, and share and file blocks are absent. The watermark
        // still stays enabled from its on-off alone, the clipboard limit falls to 0, and share
        // restriction and distrusted files go off.
        PolicyParser.getInstance().parseEmmPolicy("{\"androidScreenIntercept\":{\"on-off\":\"on\"},"
                + "\"waterMark\":{\"on-off\":\"on\"},\"clipboardIsolation\":{\"on-off\":\"on\",\"direction\":2}}", true);
        assertTrue(ConfigManager.getConfig("capture_screen").isEnabled());
        assertTrue(((WatermarkConfig) ConfigManager.getConfig("water_mark")).watermarkEnabled);
        assertFalse(ConfigManager.getConfig("share_restriction").isEnabled());
        assertFalse(((com.garsadex.sdk.sandbox.config.Garsadex_c) ConfigManager.getConfig("file_operation")).distrustedFileEnabled);
        assertEquals(0, ((ClipboardConfig) ConfigManager.getConfig("clipboard")).lengthLimit);

        // Even an empty policy for other apps leaves their share restriction off and their
        // clipboard direction at DIRECTION_ALL.
        PolicyParser.getInstance().parseEmmPolicy("{}", false);
        assertFalse(ConfigManager.getConfig("other_app_share_restriction").isEnabled());
        assertEquals(ClipboardConfig.DIRECTION_ALL, ((ClipboardConfig) ConfigManager.getConfig("other_app_clipboard")).direction);
    }
}
