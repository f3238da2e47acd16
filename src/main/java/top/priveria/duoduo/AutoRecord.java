/*
 * Arms one wake-up alarm per scheduled class and, when an alarm fires, tries to start a background
 * recording for that class, falling back to a high-priority notification when it can't. Class
 * plans come from CourseReminder as JSON objects with sid, atMs, dur (hours), title, hm, token and
 * base; the recorded flag is read and written through CourseReminder. Control runs setOn or
 * onPlansChanged into scheduleAll, which calls arm for each eligible class. The alarm reaches
 * onAlarm through CourseReminderReceiver, and onAlarm hands off to RecordService.beginStartAuto or
 * notifyStart. All state is the one on/off flag in SharedPreferences, plus the alarms and the
 * notification held by the system.
 */
package top.priveria.duoduo;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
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

import org.json.JSONObject;

/**
 * 【自动录音】到上课时间自动开始录，下课 + 宽限后自动停。
 *
 * 这个文件干嘛的？
 *   设个总开关就行：打开之后，课表里每节课一到点，它自己跑去录音；关掉就啥也不干。
 *   不用你每节课手动点一下。
 *
 * 怎么做到"息屏也到点"的？
 *   1) 从 CourseReminder.loadPlans 读出课表里每节课的上课时间（atMs），排一组到点闹钟。
 *   2) 到点闹钟触发 → CourseReminderReceiver 收到 ACTION_AUTOREC 这条广播。
 *   3) onAlarm 检查：开关是开的吗？这节课还在课表里吗？没录过吗？然后调 RecordService.beginStartAuto 后台起录音。
 *
 * 排闹钟的规矩：
 *   - Android 12+ 先查 canScheduleExactAlarms()，有权限排精确闹钟，没权限排非精确闹钟。
 *   - 排失败就退回 AlarmManager.set，再失败也不抛出去。
 *
 * 录音起不来怎么办？
 *   - RecordService.beginStartAuto 返回 null 表示已启动，否则返回失败原因；
 *     失败时发一条本地通知兜底，通知上的「开始录音」按钮直接起录音服务。
 *   - 课表里这节没有 token，或者没有麦克风权限，就不起录音，直接发通知提醒。
 *
 * 存档文件：SharedPreferences("duoduo_autorec")，字段 on（总开关，布尔）。
 *
 * 入口：
 *   - isOn(ctx)                 现在是开还是关
 *   - setOn(ctx, on)            开/关总开关（关时撤掉所有待触发闹钟；开时重新排）
 *   - scheduleAll(ctx)          把所有到点的课排上闹钟（按开关决定排不排）
 *   - cancelAll(ctx)            把自动录音排的闹钟统统撤掉
 *   - onAlarm(ctx, sid)         到点回调：自动录这一节
 *   - statusJson(ctx)           拼一段 JSON 给网页（开关/权限/待录条数/下一节到点/精确闹钟权限/通知权限）
 *   - onPlansChanged(ctx)       课表更新了 → 重排（开关开时）
 *   - onStartFailed(ctx,sid,why) 自动起录失败 → 发通知兜底
 */
final class AutoRecord {

    private static final String TAG = "DuoduoAutoRec";

    /** SharedPreferences 名字（开关存在这儿） */
    static final String PREF = "duoduo_autorec";
    /** 总开关字段：false=关（默认），true=开 */
    private static final String KEY_ON = "on";

    /** 通知渠道（独立渠道，用户能单独设优先级） */
    private static final String CHANNEL_ID = "duoduo_autorec";
    /** 闹钟里塞的 Intent action，CourseReminderReceiver 靠它认出是自动录音 */
    static final String ACTION_AUTOREC = "top.priveria.duoduo.AUTO_REC";
    /** 这个 extra 表示「这次触发是自动录音」 */
    static final String EXTRA_AUTO = "auto";
    /** 每节课闹钟的 requestCode 基数：自动录音一律用「8000 + sid」 */
    private static final int RC_BASE = 8000;
    /** 兜底通知 id（固定，新的覆盖旧的） */
    private static final int NOTI_ID = 41003;
    /** 通知动作 requestCode 基数 */
    private static final int RC_NOTI_BASE = 8100;

    // ===== 时间规矩（好改） =====
    /** 宽限：录到下课后再多这么久才停；下课 + 宽限都过了的课不再排闹钟 */
    private static final long GRACE_MS = 15 * 60_000L;
    /** 迟到阈值：闹钟触发时离上课已超过这么久，算已经上了一会儿课了 */
    private static final long LATE_MS = 10 * 60_000L;

    private AutoRecord() {}

    /**
     * Always uses the application context, so every caller reads and writes the same preferences
     * file whatever context it passes in.
     */
    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    // ===================================================================
    // 开关
    // ===================================================================

    /** 现在是不是开着。读不到就当关（最省事） */
    static boolean isOn(Context ctx) {
        // Any failure reading the flag counts as off, so a broken preferences file disables
        // recording instead of crashing the alarm path.
        try { return prefs(ctx).getBoolean(KEY_ON, false); }
        catch (Throwable ignored) { return false; }
    }

    /**
     * 设总开关。开 → 排所有课的闹钟；关 → 全部撤掉。同步返回最新状态 JSON（方便网页拿来点灯）。
     */
    static String setOn(Context ctx, boolean on) {
        Context app = ctx.getApplicationContext();
        // apply() writes to disk later, but the in-memory value changes at once, so the isOn check
        // inside scheduleAll already sees the new flag.
        prefs(app).edit().putBoolean(KEY_ON, on).apply();
        Log.i(TAG, "自动录音开关 → " + (on ? "开" : "关"));
        if (on) scheduleAll(app);
        else cancelAll(app);
        return statusJson(app);
    }

    // ===================================================================
    // 排 / 撤闹钟
    // ===================================================================

    /**
     * 把课表里每节没已录、没过下课+宽限的课，都排上到点的录音闹钟。
     * 一节一个 requestCode（RC_BASE+sid），重复呼叫同一 sid 会覆盖旧的，安全。
     */
    static void scheduleAll(Context ctx) {
        Context app = ctx.getApplicationContext();
        if (!isOn(app)) { cancelAll(app); return; }   // 关了就啥也不排，顺手把可能残留的清一遍
        long now = System.currentTimeMillis();
        int armed = 0;
        for (JSONObject p : CourseReminder.loadPlans(app)) {   // 课表有啥排啥（删课/改时间都跟着动）
            // Entries without a positive sid or start time are skipped, because sid is part of the
            // alarm request code and atMs is the trigger time.
            int sid = p.optInt("sid", 0);
            long atMs = p.optLong("atMs", 0);
            if (sid <= 0 || atMs <= 0) continue;
            double durH = p.optDouble("dur", 2.0);
            // A missing dur defaults to 2 hours; for example dur 1.5 gives 5,400,000 ms, so
            // classEnd is atMs plus 90 minutes, and with the 15-minute grace the class stops being
            // armed 105 minutes after start.
            long classEnd = atMs + (long) (durH * 3_600_000L);
            // A class that is already under way still passes this check. arm() then fires it at
            // once, and onAlarm decides whether it is still worth recording.
            if (classEnd + GRACE_MS < now) continue;             // 这节已经过去再多一会儿了，不排
            if (CourseReminder.wasRecorded(app, sid)) continue;  // 这节录过了，别重复录
            // Re-arming the same sid replaces its earlier alarm, because pi() builds a matching
            // PendingIntent with FLAG_UPDATE_CURRENT.
            arm(app, sid, atMs);
            armed++;
        }
        Log.i(TAG, "自动录音闹钟已排 " + armed + " 个");
    }

    /** 把自动录音排的闹钟全撤掉（关开关/重排前清旧的用） */
    static void cancelAll(Context ctx) {
        Context app = ctx.getApplicationContext();
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        for (JSONObject p : CourseReminder.loadPlans(app)) {    // 按当前课表的 sid 撤，把可能残留的那几个关掉
            int sid = p.optInt("sid", 0);
            if (sid <= 0) continue;
            // A fresh PendingIntent with the same request code, target and action matches the
            // armed one, so cancel removes it; an alarm for a sid no longer in the plans isn't
            // reached here, and onAlarm drops it later because planOf finds nothing.
            try { am.cancel(pi(app, sid)); } catch (Throwable ignored) {}
        }
    }

    /**
     * 课表更新后调一下：开着就按新课表重排，没开就什么也不做。
     */
    static void onPlansChanged(Context ctx) {
        Context app = ctx.getApplicationContext();
        if (isOn(app)) scheduleAll(app);
    }

    /** 给某 sid 组一个排给「自动录音」的 PendingIntent（发给自家的 CourseReminderReceiver） */
    private static PendingIntent pi(Context ctx, int sid) {
        Intent it = new Intent(ctx, CourseReminderReceiver.class);
        it.setAction(ACTION_AUTOREC);
        it.putExtra("sid", sid);
        // Request code is RC_BASE plus sid, e.g. sid 12 gives 8012, so each class has its own
        // alarm slot and the sid extra tells onAlarm which class fired.
        return PendingIntent.getBroadcast(ctx, RC_BASE + sid, it,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** 精确排一个到点闹钟（没有精确闹钟权限就用非精确兜底） */
    private static void arm(Context ctx, int sid, final long atMs) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        final PendingIntent pi = pi(ctx, sid);
        // A start time already past fires at once, so a class in progress is still recorded.
        final long trig = Math.max(atMs, System.currentTimeMillis());   // 已经开课的立刻触发
        try {
            // From Android 12, exact alarms need the user's permission; without it the inexact
            // setAndAllowWhileIdle still wakes the device from idle, just possibly late.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (am.canScheduleExactAlarms()) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trig, pi);
                else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trig, pi);   // 没精确权限：非精确兜底，别空挂
            } else {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trig, pi);
            }
        } catch (Throwable t) {
            Log.w(TAG, "排自动录音闹钟失败 sid=" + sid, t);
            // The plain set() fallback also swallows errors, so one class that fails to arm
            // doesn't stop scheduleAll from arming the rest.
            try { am.set(AlarmManager.RTC_WAKEUP, trig, pi); } catch (Throwable ignored) {}
        }
    }

    // ===================================================================
    // 到点回调
    // ===================================================================

    /**
     * 到点了，自动录这一节（CourseReminderReceiver 收到闹钟就转交这里）。
     */
    static void onAlarm(Context context, int sid) {
        Context ctx = context.getApplicationContext();
        // 总开关
        if (!isOn(ctx)) { Log.i(TAG, "开关是关的，忽略 sid=" + sid); return; }
        // 课表里这节还在不在（用户可能删了课或改了时间）
        JSONObject plan = CourseReminder.planOf(ctx, sid);
        // planOf returning null means the class is gone from the plans, so a stale alarm left over
        // from an older schedule ends here.
        if (plan == null) { Log.i(TAG, "课表里没有 sid=" + sid + "（已删/改时间），忽略"); return; }
        long atMs = plan.optLong("atMs", 0);
        double durH = plan.optDouble("dur", 2.0);
        // Uses the same 2-hour default and formula as scheduleAll so both agree on when a class
        // has ended.
        long classEnd = atMs + (long) (durH * 3_600_000L);
        long now = System.currentTimeMillis();
        // 已录过就不再录（防重复）
        if (CourseReminder.wasRecorded(ctx, sid)) { Log.i(TAG, "sid=" + sid + " 已录过，跳过自动录音"); return; }
        // 已经在录这节了 → 当没发生（避免互相踩）
        if (RecordService.recordingScheduleId() == sid) {
            // Marking it recorded while a recording for this sid is already running keeps later
            // alarms and scheduleAll from trying again.
            CourseReminder.markRecorded(ctx, sid);
            Log.i(TAG, "sid=" + sid + " 正在录音，跳过自动录音");
            return;
        }
        // 已经下课了 → 不录
        if (now > classEnd) {
            // Unlike scheduleAll, no grace applies here: an alarm that fires after classEnd
            // records nothing, even inside the 15-minute window.
            Log.i(TAG, "sid=" + sid + " 已下课 " + ((now - classEnd) / 60000) + " 分钟，不自动录");
            return;
        }

        String title = plan.optString("title", "").trim();
        String hm = plan.optString("hm", "").trim();
        long stopAt = classEnd + GRACE_MS;
        // Late means more than 10 minutes after start; e.g. firing 12 minutes in gives 720,000 >
        // 600,000, so lateStart is true and the last argument to beginStartAuto becomes false.
        boolean lateStart = (now - atMs) > LATE_MS;

        // 取课表存档里的 token / base
        String token = plan.optString("token", "").trim();
        String base = plan.optString("base", "").trim();
        // Both early exits leave the class unmarked and pass a null key, so notifyStart shows only
        // the open-schedule action.
        if (token.isEmpty()) {
            // 取不到 token（档案里没带）→ 后台自动录音起不来。弹这节的通知，让你打开 App 点一下自己录。
            Log.w(TAG, "sid=" + sid + " 课表里没有 token，改为提醒");
            notifyStart(ctx, sid, title, hm,
                "缺登录凭证，打开 App 点一下「开始录音」", null, 0, "", "", 0);
            return;
        }

        // 没有麦克风权限录不了音——提前看见就直接走通知兜底，免得白起服务
        if (!hasMic(ctx)) {
            Log.w(TAG, "sid=" + sid + " 没有麦克风权限，改为提醒");
            notifyStart(ctx, sid, title, hm,
                "还没有麦克风权限，给这个 App 允许录音后就能自动录了", null, 0, "", "", 0);
            return;
        }

        // 先记「这节已录」占位（防止多触发/重入），再起录音
        CourseReminder.markRecorded(ctx, sid);
        // The key is "a" plus the current millis plus a number from 0 to 9999; e.g. now 123456 and
        // a draw giving 5000 make "a1234565000".
        String key = "a" + now + Math.round(Math.random() * 9999);   // 自动开录的 key：a 开头
        // The class was marked recorded just above, before this call, so a failed start isn't
        // re-armed by scheduleAll; the notification built below carries the same key, token, base
        // and stopAt so one tap can retry.
        String failReason = RecordService.beginStartAuto(ctx, sid, key, token, base, stopAt, !lateStart);
        if (failReason == null) {   // null = 成功；否则是起录失败原因
            Log.i(TAG, "自动录音已启动 sid=" + sid + " title=" + title + " stopAt=" + stopAt);
        } else {
            Log.w(TAG, "自动录音启动失败，改为通知兜底：" + failReason);
            // 兜底通知：点一下就录（这一刻点击直接起录音）
            notifyStart(ctx, sid, title, hm,
                lateStart ? "这节课已经上了一会儿了，点一下开始录"
                          : "系统不让后台自动开录，点一下就开始",
                key, sid, token, base, stopAt);
        }
    }

    // ===================================================================
    // 后台起录等系统行为兜底：发通知
    // ===================================================================

    /** 有没有录音/麦克风权限，没给录音起不来 */
    private static boolean hasMic(Context ctx) {
        try { return ctx.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED; }
        catch (Throwable t) { return false; }
    }

    /** 自动起录失败时调：发通知叫你点一下 */
    static void onStartFailed(Context ctx, int sid, String reason) {
        Context app = ctx.getApplicationContext();
        JSONObject plan = CourseReminder.planOf(app, sid);
        // Every field falls back to an empty value when the plan is gone; with no plan classEnd is
        // 0 + 7,200,000 ms, so stopAt is 8,100,000 ms after the epoch.
        String title = plan == null ? "" : plan.optString("title", "").trim();
        String hm = plan == null ? "" : plan.optString("hm", "").trim();
        String token = plan == null ? "" : plan.optString("token", "").trim();
        String base = plan == null ? "" : plan.optString("base", "").trim();
        long classEnd = (plan == null ? 0 : plan.optLong("atMs", 0))
            + (long) ((plan == null ? 2.0 : plan.optDouble("dur", 2.0)) * 3_600_000L);
        long stopAt = classEnd + GRACE_MS;
        String key = "a" + System.currentTimeMillis() + Math.round(Math.random() * 9999);
        // An empty token passes a null key, which makes notifyStart skip the record action and
        // only open the app.
        notifyStart(app, sid, title, hm, "自动录音没启动（" + reason + "）", token.isEmpty() ? null : key, sid, token, base, stopAt);
    }

    /**
     * 发自动开录兜底通知（高优先级）。标题说这节课可以开始录了，正文点一下就开始录。
     * 点通知 = 直接起录音（key/token 塞 extra）；没 key（缺 token）就只是点开 App。
     */
    private static void notifyStart(Context ctx, int sid, String title, String hm, String lead,
                                    String key, int recSid, String recToken, String recBase, long stopAt) {
        ensureChannel(ctx);
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // From Android 13, posting needs the notification permission; without it the method
        // returns before building anything.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "没有通知权限，兜底通知发不出去（只能靠网页前台定时器）");
            return;   // 连通知权限都没有就只能放弃
        }
        String name = title.isEmpty() ? "这节课" : title;
        // The head is "课已经开始了" when hm is blank, otherwise hm followed by "的课开始了"; lead is then
        // appended after a comma.
        String head = hm.isEmpty() ? "课已经开始了" : (hm + " 的课开始了");
        String content = head + "，" + lead;
        String big = content + "。点下面的「开始录音」，点完就录，不用打开 App。";
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentTitle(name + " · 可以开始录音了")
            .setContentText(content)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(big))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setDefaults(Notification.DEFAULT_ALL)
            .setAutoCancel(true)
            .setContentIntent(openSched(ctx, sid, 0));   // 点通知体 → 开 App 看课表
        // The record action is added only when key, a positive sid and a token are all present;
        // otherwise the body still opens the schedule.
        if (key != null && recSid > 0 && !recToken.isEmpty()) {
            // 「开始录音」按钮：PendingIntent 直接起录音前台服务（带上 key + 凭证），一点即录不经 App
            Intent it = new Intent(ctx, RecordService.class)
                .setAction("top.priveria.duoduo.rec.START")
                .putExtra("sid", recSid)
                .putExtra("key", key)
                .putExtra("token", recToken)
                .putExtra("base", recBase)
                .putExtra("stopAt", stopAt)
                .putExtra(EXTRA_AUTO, true);   // 兜底按钮起的录音也算自动
            // Uses its own request-code range (8100 + sid) and a service target, so it doesn't
            // replace the alarm PendingIntent of the same sid.
            int reqCode = RC_NOTI_BASE + recSid;
            // From Android 8 a foreground-service PendingIntent is used, so the tap starts
            // RecordService as a foreground service.
            PendingIntent pi = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? PendingIntent.getForegroundService(ctx, reqCode, it, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)
                : PendingIntent.getService(ctx, reqCode, it, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            b.addAction(new NotificationCompat.Action.Builder(android.R.drawable.ic_btn_speak_now, "开始录音", pi).build());
            // This replaces the openSched content intent set above, so when the action exists,
            // tapping the body records too.
            b.setContentIntent(pi);   // 整个通知体点一下也直接录
        }
        try {
            // Reusing NOTI_ID means a fallback for one class replaces any earlier fallback still
            // shown for another class.
            nm.notify(NOTI_ID, b.build());   // 同一时刻只有一条（NOTI_ID 固定，新的覆盖旧的）
            Log.i(TAG, "已发兜底通知 sid=" + sid);
        } catch (Throwable t) {
            Log.w(TAG, "发兜底通知失败", t);
        }
    }

    /** 点通知 → 开 App 看课表。biz 目前没用到，统一 open_sched */
    private static PendingIntent openSched(Context ctx, int sid, int biz) {
        Intent it = new Intent(ctx, MainActivity.class);
        it.putExtra("open_sched", sid);
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 8600 + sid keeps the open-schedule intent apart from both the alarm and
        // record-action ranges for the same sid.
        int reqCode = RC_NOTI_BASE + 500 + sid;
        return PendingIntent.getActivity(ctx, reqCode, it,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** 确保通知渠道存在（Android 8+） */
    private static void ensureChannel(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // An existing channel is kept as is, so changes to the name, importance or vibration below
        // only take effect where the channel hasn't been created yet.
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return;
        NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "自动录音",
            NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("到上课时间自动开始录音；系统不让后台录时提醒你点一下");
        ch.enableVibration(true);
        ch.setShowBadge(true);
        nm.createNotificationChannel(ch);
    }

    // ===================================================================
    // 下一堂 / 状态
    // ===================================================================

    /** 给网页看的状态：开关、有没有录音权限、待录条数、下一节到点、精确闹钟权限、通知权限。 */
    static String statusJson(Context ctx) {
        Context app = ctx.getApplicationContext();
        StringBuilder sb = new StringBuilder();
        sb.append("{\"ok\":true,\"on\":").append(isOn(app));
        // 有没有录音权限
        sb.append(",\"mic\":").append(hasMic(app));
        // 待录几节 + 下一节到点（从课表现算）
        long now = System.currentTimeMillis();
        int armed = 0; long nextAt = 0;
        for (JSONObject p : CourseReminder.loadPlans(app)) {   // 课表现算（过去的/已录的不算）
            long atMs = p.optLong("atMs", 0);
            // Counts only classes whose start is still ahead, so a class already under way, which
            // scheduleAll still arms, isn't in pending or next_at.
            if (atMs <= now) continue;
            if (CourseReminder.wasRecorded(app, p.optInt("sid", 0))) continue;
            armed++;
            // next_at is the earliest future start, or 0 when nothing is pending; e.g. starts at
            // 5000 and 3000 with now 1000 give pending 2 and next_at 3000.
            if (nextAt == 0 || atMs < nextAt) nextAt = atMs;
        }
        sb.append(",\"pending\":").append(armed);
        sb.append(",\"next_at\":").append(nextAt);
        // 精确闹钟权限（Android 12+ 没它只能排非精确，到点可能偏一会儿）
        try {
            AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
            // Before Android 12 exact alarms need no permission, so exact_alarm is true; if the
            // check throws, the key is left out of the JSON.
            boolean exact = Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || (am != null && am.canScheduleExactAlarms());
            sb.append(",\"exact_alarm\":").append(exact);
        } catch (Throwable ignored) {}
        // 通知权限：没它兜底通知发不出来
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            sb.append(",\"can_notify\":")
              .append(app.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED);
        // Only booleans and numbers are appended, so the text needs no escaping; can_notify
        // appears only on Android 13 and up.
        sb.append("}");
        return sb.toString();
    }

    /** 从 intent 取 auto 标记：是不是自动录音 */
    static boolean autoExtra(Intent i) {
        // A null intent or one without the extra counts as not automatic.
        return i != null && i.getBooleanExtra(EXTRA_AUTO, false);
    }
}
