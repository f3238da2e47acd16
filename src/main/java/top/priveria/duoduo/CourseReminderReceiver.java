/*
 * Routes reminder broadcasts. ACTION_REARM rebuilds all reminder alarms. Any other intent carrying
 * a positive sid goes to AutoRecord.onAlarm when its action is AutoRecord.ACTION_AUTOREC, and to
 * CourseReminder.onAlarm otherwise.
 */
package top.priveria.duoduo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 接收上课提醒相关的广播：
 *  - {@link CourseReminder#ACTION_REARM}：按计划表重排所有闹钟；
 *  - 自动录音闹钟到点：extra sid 是哪节课；
 *  - 其他（{@link CourseReminder#ACTION_FIRE}）：上课提醒闹钟到点；extra sid 是哪节课。
 */
public class CourseReminderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (ctx == null) return;
        Context app = ctx.getApplicationContext();
        String action = intent == null ? "" : intent.getAction();
        if (CourseReminder.ACTION_REARM.equals(action)) {
            CourseReminder.rearm(app);
            return;
        }
        // Non-rearm intents without a positive sid, including a null intent, are ignored.
        int sid = intent == null ? 0 : intent.getIntExtra("sid", 0);
        if (sid <= 0) return;
        // 同一个 receiver 收两类闹钟，靠 action 分流：
        //  - AUTO_REC  自动录音到点；
        //  - 其他      上课提醒到点 → 弹通知。
        if (AutoRecord.ACTION_AUTOREC.equals(action)) {
            AutoRecord.onAlarm(app, sid);
        } else {
            CourseReminder.onAlarm(app, sid);
        }
    }
}
