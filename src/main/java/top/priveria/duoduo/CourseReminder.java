/*
 * Schedules one exact alarm per lesson from a JSON plan list, set LEAD_MIN minutes after the
 * lesson starts. When the alarm fires, it posts a high-priority notification if that lesson is
 * still not recorded or being recorded. sync validates, stores and arms the list, while rearm
 * rebuilds alarms from the stored list; both then call AutoRecord.onPlansChanged. All state sits
 * in one private SharedPreferences file: the plan list under KEY_PLANS and one rec_<sid> timestamp
 * per recorded lesson, which both arming and onAlarm read. Alarms are delivered to
 * CourseReminderReceiver, which passes the sid back to onAlarm.
 */
package top.priveria.duoduo;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 上课提醒：按课表里每节课的开课绝对时间排精确闹钟，开课 5 分钟后还没开始录音就弹通知。
 *
 * <p>状态全部存 SharedPreferences（计划表 JSON + 每节 sid 的"已录过"时间戳）。
 * 闹钟需要重建时靠 {@link #rearm(Context)} 按存下的计划表重排。
 */
final class CourseReminder {

    private static final String TAG = "DuoduoRemind";
    private static final String CHANNEL_ID = "duoduo_remind";
    /**
     * Every reminder uses this one notification id, so a new reminder replaces the previous one
     * instead of stacking.
     */
    private static final int NOTI_ID = 41002;

    /** 上课后多少分钟还没开始录算"该提醒了"。 */
    static final int LEAD_MIN = 5;
    /** PendingIntent 的 action 标识，接收器据此区分"计划表触发"和"重排闹钟"。 */
    static final String ACTION_FIRE = "top.priveria.duoduo.REMIND_FIRE";
    static final String ACTION_REARM = "top.priveria.duoduo.REMIND_REARM";

    static final String PREF = "duoduo_remind";
    private static final String KEY_PLANS = "plans";
    /**
     * Recorded keys are "rec_" + sid, and pruneRecorded and diagnostics recognise them only by
     * this prefix.
     */
    private static final String KEY_REC_PREFIX = "rec_";
    /** "已录过"的记录保留 30 天，过期的在同步时清掉。 */
    private static final long REC_KEEP_MS = 30L * 24 * 3600 * 1000;

    private CourseReminder() {
    }

    private static SharedPreferences prefs(Context c) {
        // Always resolves through the application context, so callers holding any context share
        // the same store.
        return c.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    /**
     * 同步计划表：校验传来的 JSON，存起来，并给下课未超过 1 小时且未"已录过"的课排闹钟。
     * @return 本次实际排上的闹钟数
     */
    static int sync(Context c, String json) {
        Context app = c.getApplicationContext();
        List<JSONObject> rows = new ArrayList<>();
        try {
            // A null input is treated as an empty list, which then overwrites the stored plans
            // with an empty list.
            JSONArray in = new JSONArray(json == null ? "[]" : json);
            for (int i = 0; i < in.length(); i++) {
                JSONObject o = in.optJSONObject(i);
                if (o == null) continue;
                // optInt and optLong return 0 for missing or non-numeric fields, so such rows are
                // dropped silently.
                if (o.optInt("sid", 0) <= 0 || o.optLong("atMs", 0) <= 0) continue;
                rows.add(o);
            }
        } catch (Throwable t) {
            Log.w(TAG, "课表 JSON 解析失败，忽略本次同步：" + (t.getMessage() == null ? t : t.getMessage()));
            // A parse failure returns before anything is written, leaving the stored plans and
            // existing alarms as they were.
            return 0;
        }
        long now = System.currentTimeMillis();
        int armed = 0;
        JSONArray kept = new JSONArray();
        for (JSONObject o : rows) {
            int sid = o.optInt("sid", 0);
            long atMs = o.optLong("atMs", 0);
            // dur is in hours and defaults to 2.0; for example, atMs at 09:00 with dur 1.5 gives
            // end 10:30.
            long end = atMs + (long) (o.optDouble("dur", 2.0) * 3600_000L);
            // 下课超过 1 小时的不再保留。
            if (end < now - 3600_000L) continue;
            kept.put(o);
            // 已经录过的课不再排闹钟。
            if (wasRecorded(app, sid)) continue;
            // arm returns false once the trigger time has passed; for example, syncing at 09:07
            // for a 09:00 lesson arms nothing.
            if (arm(app, sid, atMs)) armed++;
        }
        // The whole list is replaced and alarms of dropped lessons are not cancelled here;
        // onAlarm's plan lookup is what silences them.
        prefs(app).edit().putString(KEY_PLANS, kept.toString()).apply();
        pruneRecorded(app, now);
        // 顺带（重）排自动录音。
        AutoRecord.onPlansChanged(app);
        Log.i(TAG, "课表已同步：" + kept.length() + " 节课，排闹钟 " + armed + " 个");
        return armed;
    }

    /** 按存下的计划表重排所有还没"已录过"且未结束的闹钟。 */
    static void rearm(Context c) {
        Context app = c.getApplicationContext();
        long now = System.currentTimeMillis();
        int armed = 0;
        for (JSONObject o : loadPlans(app)) {
            int sid = o.optInt("sid", 0);
            long atMs = o.optLong("atMs", 0);
            long end = atMs + (long) (o.optDouble("dur", 2.0) * 3600_000L);
            // Unlike sync, this uses no one-hour grace and does not rewrite the stored list.
            if (end < now) continue;
            if (wasRecorded(app, sid)) continue;
            if (arm(app, sid, atMs)) armed++;
        }
        // 自动录音一并重排。
        AutoRecord.onPlansChanged(app);
        if (armed > 0) Log.i(TAG, "重建闹钟 " + armed + " 个");
    }

    static List<JSONObject> loadPlans(Context c) {
        List<JSONObject> out = new ArrayList<>();
        try {
            // Any parse failure yields an empty list, so callers see no plans instead of an
            // exception.
            JSONArray a = new JSONArray(prefs(c).getString(KEY_PLANS, "[]"));
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.optJSONObject(i);
                if (o != null) out.add(o);
            }
        } catch (Throwable ignored) {
        }
        return out;
    }

    /** 在计划表里按 sid 找一节；找不到返回 null。 */
    static JSONObject planOf(Context c, int sid) {
        // If several rows share a sid, the first one in stored order wins.
        for (JSONObject o : loadPlans(c)) if (o.optInt("sid", 0) == sid) return o;
        return null;
    }

    static void markRecorded(Context c, int sid) {
        if (sid <= 0) return;
        // Any positive timestamp counts as recorded, since wasRecorded only checks for a value
        // above 0.
        prefs(c).edit().putLong(KEY_REC_PREFIX + sid, System.currentTimeMillis()).apply();
    }

    static boolean wasRecorded(Context c, int sid) {
        return prefs(c).getLong(KEY_REC_PREFIX + sid, 0) > 0;
    }

    private static void pruneRecorded(Context c, long now) {
        SharedPreferences p = prefs(c);
        SharedPreferences.Editor ed = null;
        // Removals share one lazily created editor that is applied once, so nothing is written
        // when no entry expired.
        Map<String, ?> all = p.getAll();
        for (Map.Entry<String, ?> e : all.entrySet()) {
            String k = e.getKey();
            if (!k.startsWith(KEY_REC_PREFIX)) continue;
            Object v = e.getValue();
            if (!(v instanceof Long)) continue;
            // Entries at or before now minus 30 days are removed; newer ones, and non-Long values
            // under the prefix, are kept.
            if ((Long) v > now - REC_KEEP_MS) continue;
            if (ed == null) ed = p.edit();
            ed.remove(k);
        }
        if (ed != null) ed.apply();
    }

    // ---- PendingIntent / 闹钟 ----

    private static PendingIntent firePI(Context c, int sid) {
        Intent in = new Intent(c, CourseReminderReceiver.class);
        in.setAction(ACTION_FIRE);
        in.putExtra("sid", sid);
        // The request code 7000 + sid with FLAG_UPDATE_CURRENT yields the same PendingIntent for
        // the same sid, so re-arming replaces the earlier alarm and cancel removes it.
        return PendingIntent.getBroadcast(c, 7000 + sid, in,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** 点闹钟或通知时打开 App，并带上这节课的 sid。 */
    private static PendingIntent openPI(Context c, int sid) {
        Intent in = new Intent(c, MainActivity.class);
        in.putExtra("open_sched", sid);
        in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Its own request-code range, 9000 + sid, keeps these activity intents apart from the
        // broadcast ones.
        return PendingIntent.getActivity(c, 9000 + sid, in,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** 排一个 sid 的闹钟：开课后 LEAD_MIN 分钟触发。触发时间已过、没排上时返回 false。 */
    private static boolean arm(Context c, int sid, long atMs) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return false;
        PendingIntent pi = firePI(c, sid);
        // For a 09:00 start, the trigger is 09:05.
        long trig = atMs + LEAD_MIN * 60_000L;
        long now = System.currentTimeMillis();
        if (trig <= now) {
            // Cancelling here clears an alarm left from an earlier arm of this sid whose time has
            // now passed.
            am.cancel(pi);
            return false;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (am.canScheduleExactAlarms()) {
                    // setAlarmClock registers a user-visible alarm clock whose show intent opens
                    // the app on this lesson.
                    am.setAlarmClock(new AlarmManager.AlarmClockInfo(trig, openPI(c, sid)), pi);
                } else {
                    am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trig, pi);
                }
            } else {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trig, pi);
            }
        } catch (Throwable t) {
            Log.w(TAG, "精确闹钟失败，退化为非精确 sid=" + sid, t);
            // Any exception from the exact calls falls back to an inexact alarm at the same time.
            try { am.set(AlarmManager.RTC_WAKEUP, trig, pi); } catch (Throwable ignored) {}
        }
        return true;
    }

    // ---- 触发：由接收器调 ----

    /**
     * 闹钟触发时：再核一次"真的该不该提醒"，然后弹通知。
     * 先看计划表里还有没有这节课、是不是已经"已录过"、是不是正在录这节，
     * 以及是不是已经下课了。
     */
    static void onAlarm(Context c, int sid) {
        Context app = c.getApplicationContext();
        JSONObject p = planOf(app, sid);
        if (p == null) {
            Log.i(TAG, "闹钟到点，但课表里已经没有 sid=" + sid + "（可能被删/改时间）");
            return;
        }
        long atMs = p.optLong("atMs", 0);
        long endMs = atMs + (long) (p.optDouble("dur", 2.0) * 3600_000L);
        long now = System.currentTimeMillis();
        if (wasRecorded(app, sid)) {
            Log.i(TAG, "sid=" + sid + " 已录过，跳过提醒");
            return;
        }
        // 这节课正在录音就不用再提醒了。
        if (RecordService.recordingScheduleId() == sid) {
            markRecorded(app, sid);
            Log.i(TAG, "sid=" + sid + " 正在录音，跳过提醒");
            return;
        }
        // This uses the same default of 2 hours for dur as sync, so a lesson with no dur counts as
        // over 2 hours after atMs.
        if (now > endMs) {
            Log.i(TAG, "sid=" + sid + " 已下课（" + ((now - endMs) / 60000) + " 分钟前），跳过提醒");
            return;
        }
        fire(app, sid, p);
    }

    private static void ensureChannel(Context c) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // Returns early once the channel exists, so calling this before every notification is
        // cheap.
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return;
        NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "上课提醒", NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("开课后还没开始录音时提醒");
        ch.enableVibration(true);
        ch.setShowBadge(true);
        nm.createNotificationChannel(ch);
    }

    private static void fire(Context c, int sid, JSONObject p) {
        ensureChannel(c);
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // Android 13+ 没 POST_NOTIFICATIONS 权限时通知发不出去，只记日志。
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "没有 POST_NOTIFICATIONS 权限，提醒发不出去（需在系统里允许通知）");
            return;
        }
        String title = p.optString("title", "").trim();
        String hm = p.optString("hm", "").trim();
        // A blank title becomes a generic label; hm, when present, is placed in the text exactly
        // as stored.
        if (title.isEmpty()) title = "这节课";
        String lead = hm.isEmpty() ? "已经上课 " + LEAD_MIN + " 分钟，还没开始录音"
                : "课从 " + hm + " 开始，已经 " + LEAD_MIN + " 分钟，还没开始录音";

        String what = lead + "。点开这节课的详情页，按「开始录音」。";
        NotificationCompat.Builder b = new NotificationCompat.Builder(c, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setContentTitle(title + " 还没开始录音")
                .setContentText(lead)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(what))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setAutoCancel(true)
                .setContentIntent(openPI(c, sid));
        try {
            // The content intent opens the lesson by sid, and auto-cancel removes the notification
            // once it is tapped.
            nm.notify(NOTI_ID, b.build());
            Log.i(TAG, "已发提醒 sid=" + sid + " title=" + title);
        } catch (Throwable t) {
            Log.w(TAG, "发通知失败 sid=" + sid, t);
        }
    }

    /** 诊断快照，返回一段 JSON。 */
    static String diagnostics(Context c) {
        Context app = c.getApplicationContext();
        int n = loadPlans(app).size();
        int rec = 0;
        Map<String, ?> all = prefs(app).getAll();
        for (Map.Entry<String, ?> e : all.entrySet()) {
            if (!e.getKey().startsWith(KEY_REC_PREFIX)) continue;
            Object v = e.getValue();
            if (v instanceof Long) rec++;
        }
        StringBuilder sb = new StringBuilder();
        // The JSON is assembled by hand, which works because every value is a number or a boolean
        // and needs no escaping.
        sb.append("{\"plans\":").append(n)
          .append(",\"recorded\":").append(rec)
          .append(",\"lead_min\":").append(LEAD_MIN);
        try {
            AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
            // Below Android 12, exact alarms need no grant, so they are reported as allowed.
            boolean exact = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                exact = am != null && am.canScheduleExactAlarms();
            }
            // If the lookup throws, exact_alarm is simply absent from the result.
            sb.append(",\"exact_alarm\":").append(exact);
        } catch (Throwable ignored) {
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            boolean notiOk = app.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
            // can_notify appears only on Android 13 and later, where the runtime permission
            // exists.
            sb.append(",\"can_notify\":").append(notiOk);
        }
        sb.append("}");
        return sb.toString();
    }
}
