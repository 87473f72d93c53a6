/*
 * Follows one reminder from start to finish. It grants the notification permission and syncs the
 * portal. It long-presses the first notice in ReaderActivity and sets a date and then a time in
 * the pickers. It checks that the alarm targets NoticeReminderReceiver. It cancels the alarm and
 * sends the receiver BOOT_COMPLETED to see the alarm registered again at the same time. Then it
 * sleeps in real time until the due moment and broadcasts the alarm's saved intent, expecting a
 * notification titled after the notice.
 */
package org.zenrilix.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PortalStandIn.WebViewProvider.class)
public class NoticeRemindersTest {
    @Rule public final PortalStandIn portal = new PortalStandIn();
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * A reminder set from a notice's preview (date, then time) registers an alarm; when it is due
     * the alarm's broadcast reaches NoticeReminderReceiver, which posts the notice's reminder. The
     * receiver also registers it again after a reboot.
     */
    @Test
    public void reminderSetOnANoticeFires() throws Exception {
        // The grant lets the reminder's notification be posted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        SignedInReader.synced(portal);
        new ReaderPreferences(app).setRefreshOnOpen(false);
        ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class).setup().get();
        View screen = reader.getWindow().getDecorView();
        AiScreens.waitFor(() -> AiScreens.list(screen) != null && AiScreens.list(screen).getAdapter().getCount() == 3 + 1, screen);
        ListView list = AiScreens.list(screen);
        // The first notice's title is kept to compare with the notification title.
        String title = ((org.zenrilix.notices.CachedNotice) list.getItemAtPosition(0)).content.title;
        // Calls the long-click listener directly for row 0, which opens the notice's preview
        // dialog.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        SignedInReader.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "设置时间提醒");

        // The reminder is set for a whole minute (the finest the time picker offers) at least 15 s
        // away, so it is still ahead when the boot broadcast registers it again.
        Calendar due = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"));
        // The picker drops seconds, so the due minute ends up 15 to 75 s ahead. For example, at
        // 12:00:44 the target 12:01:59 becomes 12:01:00, 16 s away.
        due.add(Calendar.SECOND, 75);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(due.get(Calendar.YEAR), due.get(Calendar.MONTH), due.get(Calendar.DAY_OF_MONTH));
        date.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The time picker only appears after the date is confirmed.
        AiScreens.waitFor(() -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog, screen);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(due.get(Calendar.HOUR_OF_DAY), due.get(Calendar.MINUTE));
        time.getButton(Dialog.BUTTON_POSITIVE).performClick();

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        AiScreens.waitFor(() -> alarms.peekNextScheduledAlarm() != null, screen);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The alarm's saved intent is kept so it can be broadcast when due.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(NoticeReminderReceiver.class.getName(), fired.getComponent().getClassName());
        // A reboot drops the alarm; the boot broadcast registers the stored reminder again.
        ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
        new NoticeReminderReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The reminder registered again keeps the original trigger time.
        assertEquals(alarm.triggerAtTime, alarms.peekNextScheduledAlarm().triggerAtTime);
        // Math.max keeps the sleep at 0 if the trigger time has already passed.
        Thread.sleep(Math.max(0, alarm.triggerAtTime - System.currentTimeMillis()));

        app.sendBroadcast(fired);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by the last path segment of the intent's data as its tag,
        // with id 47080.
        String id = fired.getData().getLastPathSegment();
        AiScreens.waitFor(() -> shadowOf(manager).getNotification(id, 47080) != null, screen);
        Notification reminder = shadowOf(manager).getNotification(id, 47080);
        assertEquals(title, reminder.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(reminder.contentIntent);
    }
}
