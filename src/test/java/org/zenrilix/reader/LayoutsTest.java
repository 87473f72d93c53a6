package org.zenrilix.reader;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LayoutsTest {

    /** The settings pages scroll to the top through the container's ScrollView parent. */
    @Test
    public void settingsListContainerScrolls() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View root = activity.getLayoutInflater().inflate(R.layout.reader_activity_settings_list, null);
        LinearLayout container = root.findViewById(R.id.reader_ll_container);
        assertTrue(container.getParent() instanceof ScrollView);
    }
}
