/*
 * Tests course reminders through the bridge. Setup syncs five plans, and only the two future
 * classes get alarms, each set five minutes after the class starts. Firing an alarm posts a
 * notification unless the class was marked recorded, and a rearm broadcast restores alarms from
 * the stored plans.
 */
package top.priveria.duoduo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** 上课提醒：同步课表排闹钟、到点发通知、重排、诊断。 */
public class CourseReminderTest extends Host {

    /**
     * Times are taken when the test object is constructed, so at1 and at2 are always one and two
     * hours ahead.
     */
    private final long now = System.currentTimeMillis();
    private final long at1 = now + 3600_000L;
    private final long at2 = now + 2 * 3600_000L;
    private AlarmManager am;
    private NotificationManager nm;

    @Before
    public void syncTwoComingClasses() throws Exception {
        grant(Manifest.permission.POST_NOTIFICATIONS);
        am = app.getSystemService(AlarmManager.class);
        nm = app.getSystemService(NotificationManager.class);
        start();
        // Of these entries, sid 3 started four hours ago, sid 4 ten minutes ago (its alarm would
        // have fired five minutes ago) and sid 0 has no valid id. None of them is armed, which is
        // why armed is 2.
        String plans = "[{\"sid\":1,\"atMs\":" + at1 + ",\"title\":\"三年级语文\",\"hm\":\"09:00\"},"
                + "{\"sid\":2,\"atMs\":" + at2 + ",\"dur\":1.5},"
                + "{\"sid\":3,\"atMs\":" + (now - 4 * 3600_000L) + "},{\"sid\":0,\"atMs\":" + at1 + "},"
                + "{\"sid\":4,\"atMs\":" + (now - 600_000L) + "}]";
        assertEquals(2, new JSONObject(bridge.syncCourseReminders(plans)).getInt("armed"));
    }

    /**
     * Collects the trigger times of all scheduled alarms, in the order the shadow lists them.
     */
    private List<Long> triggers() {
        List<Long> out = new ArrayList<>();
        for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) out.add(a.getTriggerAtMs());
        return out;
    }

    /**
     * Fails the test when no alarm has exactly this trigger time.
     */
    private ScheduledAlarm alarmAt(long trigger) {
        for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) if (a.getTriggerAtMs() == trigger) return a;
        throw new AssertionError("没有 " + trigger + " 的闹钟");
    }

    @Test
    public void syncArmsFiveMinutesAfterStartAndMalformedJsonKeepsPlans() throws Exception {
        assertEquals(List.of(at1 + 300_000L, at2 + 300_000L), triggers());
        // A truncated JSON array arms nothing, and the status still counts three plans, so the
        // earlier sync was kept.
        assertEquals(0, new JSONObject(bridge.syncCourseReminders("[{\"sid\":")).getInt("armed"));
        assertEquals(3, new JSONObject(bridge.reminderStatus()).getInt("plans"));
    }

    @Test
    public void alarmPostsReminderThatOpensTheClassUnlessRecorded() {
        // Fires sid 1's alarm at its start time plus 300000 ms, then runs the main looper so the
        // posted work completes.
        shadowOf(am).fireAlarm(alarmAt(at1 + 300_000L));
        idle();
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("三年级语文 还没开始录音", shadowOf(posted.get(0)).getContentTitle().toString());
        // The notification's content intent opens MainActivity, with open_sched carrying the class
        // id.
        Intent open = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(1, open.getIntExtra("open_sched", 0));

        nm.cancelAll();
        // Marking sid 2 as recorded before its alarm fires means no notification is posted for it.
        CourseReminder.markRecorded(app, 2);
        shadowOf(am).fireAlarm(alarmAt(at2 + 300_000L));
        idle();
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void rearmBroadcastArmsUnrecordedClassesAndStatusCounts() throws Exception {
        CourseReminder.markRecorded(app, 2);
        // Every alarm is cancelled so the rearm broadcast has to rebuild them from the stored
        // plans.
        for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) am.cancel(a.operation);
        assertTrue(triggers().isEmpty());
        app.sendBroadcast(new Intent(CourseReminder.ACTION_REARM).setPackage(app.getPackageName()));
        idle();
        // Only sid 1 comes back, because sid 2 was marked recorded.
        assertEquals(List.of(at1 + 300_000L), triggers());
        JSONObject status = new JSONObject(bridge.reminderStatus());
        assertEquals(3, status.getInt("plans"));
        assertEquals(1, status.getInt("recorded"));
    }
}
