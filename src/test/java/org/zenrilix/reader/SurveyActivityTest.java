/*
 * Fills in the survey screen, confirms its preview dialog, and checks that the JSON the share
 * intent carries matches the answers entered.
 */
package org.zenrilix.reader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SurveyActivityTest {

    /** The answers are previewed, then handed to the share sheet exactly as previewed. */
    @Test
    public void previewedAnswersAreShared() throws Exception {
        SurveyActivity survey = Robolectric.buildActivity(SurveyActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SurveyActivity.class).putExtra("profile", "local")).setup().get();
        View screen = survey.getWindow().getDecorView();
        // Selecting position 4 is expected to come back as recommendation 4; the untouched
        // question stays at 0.
        AiScreens.spinner(screen, "推荐内容是否符合你的关注？").setSelection(4);
        // The surrounding spaces are trimmed before the answer is written to the JSON.
        AiScreens.edits(screen).get(0).setText("  提醒有点多  ");
        SignedInReader.tap(screen, "预览答卷并选择是否分享");
        // The positive button of the preview dialog starts the share; the main looper must then be
        // idled to run it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent chooser = shadowOf(survey).getNextStartedActivity();
        // The share intent is wrapped inside the chooser intent as its EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        JSONObject answer = new JSONObject(share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(4, answer.getInt("recommendation"));
        assertEquals(0, answer.getInt("ai_summary"));
        assertEquals("提醒有点多", answer.getString("notes"));
    }
}
