/*
 * Tests recording through the page bridge: starting, stopping, uploading, retrying a failed
 * upload, asking for the microphone and starting on alarms. Each test calls bridge methods, then
 * runs the service intent the app queued under Robolectric, because nothing starts it otherwise.
 * It writes fake audio bytes where the recording file is expected. It then checks the recordStatus
 * JSON, the JS payloads sent to the page, and the files the local SiteStub saved under
 * siteDir/uploads.
 */
package top.priveria.duoduo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import stubs.SiteStub;

/** 课堂录音（开始 / 停止 / 上传 / 重传 / 麦克风权限）和自动录音。 */
public class RecordServiceTest extends Host {

    /** 系统那一侧：把 App 要求启动的录音服务真的跑起来。 */
    private RecordService runStartedService() {
        // Takes the next queued start-service intent, so it must run after exactly one start
        // request, and checks that it is the START action.
        Intent it = shadowOf(app).getNextStartedService();
        assertEquals(RecordService.ACTION_START, it.getAction());
        // create() runs onCreate, then startCommand(0, 1) delivers the intent with flags 0 and
        // startId 1.
        return Robolectric.buildService(RecordService.class, it).create().startCommand(0, 1).get();
    }

    /** 麦克风那一侧：往录音文件里写字节。 */
    private byte[] speak(String key) throws Exception {
        byte[] audio = bytes(4000, key.length());
        // The test writes the audio itself under filesDir/rec/<key>.m4a, so the upload later sends
        // exactly these bytes.
        Files.write(new File(app.getFilesDir(), "rec/" + key + ".m4a").toPath(), audio);
        return audio;
    }

    private JSONObject status() throws Exception {
        return new JSONObject(bridge.recordStatus());
    }

    @Test
    public void recordingStartedFromPageIsUploadedWhenStopped() throws Exception {
        grantMicAndNotify();
        start();
        String base = startSite(Map.of());
        // Starting marks sid 5 as recorded in CourseReminder right away, before the service even
        // runs.
        assertTrue(new JSONObject(bridge.startRecording(5, "k5", "tok", base)).getBoolean("ok"));
        assertTrue(CourseReminder.wasRecorded(app, 5));
        RecordService svc = runStartedService();
        assertNotNull(shadowOf(svc).getLastForegroundNotification());
        assertEquals(5, status().getInt("sid"));
        assertTrue(status().getBoolean("recording"));
        assertNotNull(awaitJs("\\\"state\\\":\\\"recording\\\""));
        // Only one recording at a time: a second start, for sid 6, is refused while sid 5 is
        // running.
        assertFalse(new JSONObject(bridge.startRecording(6, "k6", "tok", base)).getBoolean("ok"));
        byte[] audio = speak("k5");

        assertTrue(new JSONObject(bridge.stopRecording()).getBoolean("ok"));
        assertTrue(shadowOf(svc).isStoppedBySelf());
        awaitJs("\\\"state\\\":\\\"uploaded\\\"");
        assertArrayEquals(audio, Files.readAllBytes(new File(siteDir, "uploads/k5.m4a").toPath()));
        // After a successful upload the local file is deleted and pending_uploads drops to 0.
        assertFalse(new File(app.getFilesDir(), "rec/k5.m4a").exists());
        assertFalse(status().getBoolean("recording"));
        assertEquals(0, status().getInt("pending_uploads"));
        // With nothing recording, stop reports ok=false.
        assertFalse(new JSONObject(bridge.stopRecording()).getBoolean("ok"));
    }

    @Test
    public void timedStopUploadFailureIsKeptAndRetriedOnceSiteAnswers() throws Exception {
        grantMicAndNotify();
        start();
        int port;
        // Binding port 0 and closing the socket at once gives a port with nothing listening, so
        // the first upload fails to connect; SiteStub later opens on the same port for the retry.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // startRecording2 takes the stop time in seconds; here it is 60 s from now.
        long stopAtSec = System.currentTimeMillis() / 1000 + 60;
        bridge.startRecording2(6, "k6", "tok", "http://127.0.0.1:" + port, stopAtSec);
        runStartedService();
        byte[] audio = speak("k6");
        // After 59 s the stop time has not yet arrived, so it is still recording; 2 more seconds
        // (61 in all) pass it and trigger the timed stop and the upload.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertTrue(status().getBoolean("recording"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        awaitJs("\\\"state\\\":\\\"upload_failed\\\"");
        // A failed upload keeps the file and counts it in pending_uploads.
        assertTrue(new File(app.getFilesDir(), "rec/k6.m4a").exists());
        assertEquals(1, status().getInt("pending_uploads"));

        siteDir = Files.createTempDirectory("site").toFile();
        site = new SiteStub(port, siteDir);
        assertEquals(1, new JSONObject(bridge.retryUpload()).getInt("pending"));
        awaitJs("\\\"state\\\":\\\"uploaded\\\"");
        assertArrayEquals(audio, Files.readAllBytes(new File(siteDir, "uploads/k6.m4a").toPath()));
        assertEquals(0, status().getInt("pending_uploads"));
    }

    /** 用户在系统权限框里的选择。 */
    private void answer(int result) {
        // Delivers the dialog result straight to the activity callback with request code 1006, the
        // way the system would.
        act.onRequestPermissionsResult(1006, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{result});
    }

    @Test
    public void startWithoutMicAsksPermissionThenStartsOnlyWhenGranted() throws Exception {
        start();
        // Without RECORD_AUDIO the start returns need_permission and the activity requests that
        // permission.
        assertTrue(new JSONObject(bridge.startRecording(8, "k8", "tok", "")).getBoolean("need_permission"));
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(act).getLastRequestedPermission().requestedPermissions[0]);
        answer(PackageManager.PERMISSION_DENIED);
        assertNotNull(jsWith("\\\"state\\\":\\\"error\\\""));
        // A denial reports an error state to the page and starts no service.
        assertNull(shadowOf(app).getNextStartedService());

        start();
        bridge.startRecording2(8, "k8", "tok", "", 1_900_000_000L);
        // The shadow grant has to come before the result, or the re-check after a granted answer
        // would still see no permission.
        grant(Manifest.permission.RECORD_AUDIO);
        answer(PackageManager.PERMISSION_GRANTED);
        assertTrue(jsWith("__onRecordPerm(").contains("\\\"ok\\\":true"));
        Intent it = shadowOf(app).getNextStartedService();
        assertEquals(8, it.getIntExtra("sid", 0));
        // The stop time held while waiting for permission is passed on in milliseconds:
        // 1_900_000_000 s becomes 1_900_000_000_000 ms.
        assertEquals(1_900_000_000_000L, it.getLongExtra("stopAt", 0));
        assertTrue(CourseReminder.wasRecorded(app, 8));
    }

    private ScheduledAlarm autoAlarm(int sid) {
        // Finds an auto-record alarm by its saved intent's action and sid extra; fails the test if
        // none matches.
        for (ScheduledAlarm a : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Intent it = shadowOf(a.operation).getSavedIntent();
            if (AutoRecord.ACTION_AUTOREC.equals(it.getAction()) && it.getIntExtra("sid", 0) == sid) return a;
        }
        throw new AssertionError("没有 sid=" + sid + " 的自动录音闹钟");
    }

    private Notification fire(int sid) {
        shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(autoAlarm(sid));
        idle();
        // Returns the notification with id 41003 after the alarm fires, or null if none was
        // posted.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(41003);
    }

    @Test
    public void autoRecordStartsAtClassTimeOrFallsBackToNotification() throws Exception {
        grantMicAndNotify();
        start();
        String base = startSite(Map.of());
        assertTrue(new JSONObject(bridge.autoRecordSet(1)).getBoolean("on"));
        long at = System.currentTimeMillis() + 60_000L;
        String tok = "\"token\":\"tok\",\"base\":\"" + base + "\"";
        // Sids 11 and 13 carry a token and base at now+60 s, 12 has only a title, and 14 is set 20
        // minutes in the past.
        bridge.syncCourseReminders("[{\"sid\":11,\"atMs\":" + at + "," + tok + "},"
                + "{\"sid\":12,\"atMs\":" + at + ",\"title\":\"英语\"},{\"sid\":13,\"atMs\":" + at + "," + tok + "},"
                + "{\"sid\":14,\"atMs\":" + (at - 20 * 60_000L) + "," + tok + "}]");
        assertEquals(at, autoAlarm(11).getTriggerAtMs());
        assertEquals(3, new JSONObject(bridge.autoRecordStatus()).getInt("pending"));

        // With the mic granted and nothing recording, the alarm for 11 starts the service directly
        // and posts no notification.
        assertNull(fire(11));
        runStartedService();
        assertEquals(11, status().getInt("sid"));
        assertTrue(status().getBoolean("auto"));
        assertFalse(status().getBoolean("late"));

        // Without a token there is nothing to upload with, so only a reminder titled with the
        // course name is posted, with no action button.
        Notification noToken = fire(12);
        assertEquals("英语 · 可以开始录音了", shadowOf(noToken).getContentTitle().toString());
        assertNull(noToken.actions);

        // Sid 11 is still recording when 13 fires, so a notification with a start button is posted
        // instead.
        Notification busy = fire(13);
        assertEquals("开始录音", busy.actions[0].title.toString());
        bridge.stopRecording();
        // Pressing the button is simulated by building the service from the action's saved intent
        // after 11 has been stopped.
        Intent button = shadowOf(busy.actions[0].actionIntent).getSavedIntent();
        Robolectric.buildService(RecordService.class, button).create().startCommand(0, 2);
        assertEquals(13, status().getInt("sid"));
        assertTrue(status().getBoolean("auto"));
        // The file name comes from the key the service reports, since auto recordings pick their
        // own key.
        speak(status().getString("key"));
        bridge.stopRecording();
        awaitJs("\\\"sid\\\":13,");

        RecordService refused = Robolectric.buildService(RecordService.class, button).create().get();
        // Simulates the system refusing a foreground start; the service then records nothing (sid
        // back to 0) and says why in notification 41003.
        shadowOf(refused).setThrowInStartForeground(new IllegalStateException("后台不许启动"));
        refused.onStartCommand(button, 0, 3);
        assertEquals(0, status().getInt("sid"));
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(41003)
                .extras.getString(Notification.EXTRA_TEXT).contains("自动录音没启动（后台不许启动）"));

        fire(14);
        runStartedService();
        assertEquals(14, status().getInt("sid"));
        // Sid 14's class time was 20 minutes before the alarm, so the recording is flagged late.
        assertTrue(status().getBoolean("late"));
    }
}
