/*
 * Drives the campus configuration screen by the texts and hints it shows, through CampusScreens.
 * Pasted site JSON with the wrong format is refused with an error on the input, and the dialog
 * stays open. Correct JSON entered into that dialog goes through a preview and fills the domain
 * and VPN fields. A school picked from a saved directory fills the form and is marked as not yet
 * saved.
 */
package org.zenrilix.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.zenrilix.auth.CampusScreens.byHint;
import static org.zenrilix.auth.CampusScreens.click;
import static org.zenrilix.auth.CampusScreens.confirm;
import static org.zenrilix.auth.CampusScreens.dialog;
import static org.zenrilix.auth.CampusScreens.paste;
import static org.zenrilix.auth.CampusScreens.root;

import android.app.AlertDialog;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CampusConfigActivityTest {

    @Test
    public void pastedSiteJsonFillsTheFormAndAWrongFormatIsRefused() {
        CampusConfigActivity config = Robolectric.buildActivity(CampusConfigActivity.class).setup().get();

        // Only the format value changes, so the refusal can come from nothing but the format
        // check.
        AlertDialog refused = paste(config, CampusScreens.SITE_JSON.replace("campus-reader-site", "other"));
        EditText input = CampusScreens.all(root(refused), EditText.class).get(0);
        assertTrue(refused.isShowing());
        assertEquals("不是校园站点配置（format 应为 campus-reader-site）", String.valueOf(input.getError()));

        // The refused dialog is reused. Its confirm checks the new text, and the next confirm
        // accepts the preview dialog that follows.
        input.setText(CampusScreens.SITE_JSON);
        confirm(refused);
        confirm(dialog());
        assertEquals("campus.example.edu", byHint(root(config), "例如 campus.example.edu").getText().toString());
        assertEquals("https://vpn.campus.example.edu",
                byHint(root(config), "例如 https://vpn.campus.example.edu").getText().toString());
    }

    @Test
    public void aSchoolPickedFromTheDirectoryFillsTheForm() throws Exception {
        // Splices SITE_JSON from its "domain" key onward into a school object named 示例大学. The
        // site's closing brace closes that object, and "]}" closes the list and the directory.
        new SchoolDirectoryStore(RuntimeEnvironment.getApplication()).save(
                "{\"format\":\"campus-reader-directory\",\"version\":1,\"schools\":[{\"name\":\"示例大学\","
                        + CampusScreens.SITE_JSON.substring(CampusScreens.SITE_JSON.indexOf("\"domain\""))
                        + "]}");
        CampusConfigActivity config = Robolectric.buildActivity(CampusConfigActivity.class).setup().get();

        // The query is upper case while the domain is lower case, so the list entry clicked next
        // shows up only if the search ignores case.
        byHint(root(config), "搜索学校名称或域名").setText("EXAMPLE");
        click(root(config), "示例大学\ncampus.example.edu");
        confirm(dialog());

        // The "待保存" suffix marks the picked school as chosen but not yet saved.
        assertTrue(CampusScreens.byText(root(config), "示例大学 · 待保存") != null);
        assertEquals("https://portal.campus.example.edu/notices",
                byHint(root(config), "例如 https://portal.campus.example.edu/notices").getText().toString());
    }
}
