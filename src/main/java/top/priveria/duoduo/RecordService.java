/*
 * Records the microphone in a foreground service and uploads each finished recording from a
 * background thread. start() checks its arguments and the static state, then sends ACTION_START;
 * onStartCommand builds the recorder and fills the static cur* fields read by statusJson and
 * recordingScheduleId only after it is running. beginStop can be reached from the page, the timed
 * stop or onDestroy; it releases the recorder, stores the upload metadata under the key in shared
 * preferences, and queues upload on one worker thread. File and metadata are removed after a 2xx
 * reply, or when the file is missing or empty, so beginRetry can resend the rest.
 */
package top.priveria.duoduo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * 课堂录音前台服务：麦克风录成 AAC（MPEG-4）存到 filesDir/rec/&lt;key&gt;.m4a，
 * 停止后在后台线程上传到站点 /api/record/upload；传失败的文件留着，retryUpload 时再传。
 *
 * <p>启动统一走 {@link #ACTION_START}（网页的开始录音、自动录音到点、兜底通知上的「开始录音」按钮），
 * 每次状态变化都通过 window.__onRecordEvent 告诉网页。
 */
public class RecordService extends Service {

    private static final String TAG = "DuoduoRec";
    static final String ACTION_START = "top.priveria.duoduo.rec.START";
    private static final String CHANNEL_ID = "duoduo_rec";
    private static final int NOTI_ID = 41001;
    /** 等待上传的录音：key → {sid, token, base}。 */
    private static final String PREF = "duoduo_rec_pending";

    // 当前这一段录音（进程内状态，sid 为 0 表示没在录）
    private static volatile int curSid = 0;
    private static volatile String curKey = "";
    /**
     * Token and base are copied into the pending-upload metadata when recording stops. beginStop
     * clears sid, key and stop time but leaves these fields, auto and late untouched, so
     * statusJson keeps showing the last auto and late values.
     */
    private static volatile String curToken = "";
    private static volatile String curBase = "";
    private static volatile long curStopAt = 0L;
    private static volatile boolean curAuto = false;
    private static volatile boolean curLate = false;
    /**
     * Points at the instance whose recorder is live, so static callers such as beginStop can reach
     * it. It is set only after a successful start and cleared when recording stops.
     */
    private static volatile RecordService running;

    /**
     * A single thread, so queued uploads run one after another in the order they were queued and
     * never in parallel.
     */
    private static final ExecutorService uploader = Executors.newSingleThreadExecutor();

    private MediaRecorder recorder;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted on the main looper for the stop time. beginStop removes it, so a manual stop also
     * cancels a pending timed stop.
     */
    private final Runnable timedStop = new Runnable() {
        @Override
        public void run() {
            Log.i(TAG, "到了定时停止时间");
            beginStop(RecordService.this);
        }
    };

    /** 正在录的课程 id，没在录返回 0。 */
    static int recordingScheduleId() {
        return curSid;
    }

    /** 网页点「开始录音」：stopAtSec 为定时停止的时间（秒），0 表示不定时。返回 JSON。 */
    static String beginStart(Context c, int sid, String key, String token, String base, long stopAtSec) {
        // The page passes a stop time in seconds and start works in milliseconds, so 1000 becomes
        // 1000000. 0 stays 0, which means no timed stop.
        String err = start(c, sid, key, token, base, stopAtSec * 1000L, false, false);
        if (err != null) return result(false, "error", err);
        return result(true, "key", key);
    }

    /** 自动录音到点：stopAtMs 为定时停止的时间（毫秒）。启动了返回 null，否则返回原因。 */
    static String beginStartAuto(Context c, int sid, String key, String token, String base, long stopAtMs, boolean onTime) {
        // late is the inverse of onTime, so an automatic start that missed its moment is flagged
        // and later reported by statusJson.
        return start(c, sid, key, token, base, stopAtMs, true, !onTime);
    }

    private static String start(Context c, int sid, String key, String token, String base,
                                long stopAtMs, boolean auto, boolean late) {
        // A blank key or token is refused before any intent is sent: the key becomes the file
        // name, and the token goes into the upload's Authorization header.
        if (key == null || key.trim().isEmpty() || token == null || token.trim().isEmpty()) return "缺少录音 key 或登录凭证";
        // Only one recording at a time. curSid is set only once onStartCommand has the recorder
        // running, which is why onStartCommand keeps its own recorder check as well.
        if (curSid != 0) return "正在录另一节课（sid=" + curSid + "）";
        Intent it = new Intent(c, RecordService.class)
                .setAction(ACTION_START)
                .putExtra("sid", sid)
                .putExtra("key", key.trim())
                .putExtra("token", token.trim())
                .putExtra("base", base == null ? "" : base.trim())
                .putExtra("stopAt", stopAtMs)
                .putExtra(AutoRecord.EXTRA_AUTO, auto)
                .putExtra("late", late);
        // If the system refuses to start the foreground service, the message is returned rather
        // than thrown. null means the intent was accepted.
        try {
            ContextCompat.startForegroundService(c, it);
            return null;
        } catch (Throwable t) {
            Log.w(TAG, "启动录音服务失败", t);
            return "系统不让启动录音服务：" + t.getMessage();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Any intent other than ACTION_START, including null, is ignored. Every path returns
        // START_NOT_STICKY, so the system does not recreate the service after killing it.
        if (intent == null || !ACTION_START.equals(intent.getAction())) return START_NOT_STICKY;
        int sid = intent.getIntExtra("sid", 0);
        String key = intent.getStringExtra("key");
        boolean auto = AutoRecord.autoExtra(intent);
        // Second guard, for starts that passed start() before curSid was set.
        if (recorder != null) {
            // 已经在录：不动当前这段录音
            event("error", sid, key, "正在录另一节课（sid=" + curSid + "）");
            return START_NOT_STICKY;
        }
        try {
            // The service enters the foreground before the recorder is built, so the failure path
            // below has to leave the foreground again.
            startForeground();
            File f = recFile(this, key);
            File dir = f.getParentFile();
            // The rec directory is created on first use. Failing to create it takes the same error
            // path as a recorder failure.
            if (!dir.exists() && !dir.mkdirs()) throw new Exception("无法创建录音目录");
            // From S on, the constructor that takes a context is used; older releases only have
            // the no-argument one.
            MediaRecorder r = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? new MediaRecorder(this) : new MediaRecorder();
            // The setters follow MediaRecorder's required order: source, format, encoder settings,
            // output file, prepare, start. AAC at 96000 bit/s is 12000 bytes for each second of
            // audio.
            try {
                r.setAudioSource(MediaRecorder.AudioSource.MIC);
                r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                r.setAudioSamplingRate(44100);
                r.setAudioEncodingBitRate(96000);
                r.setOutputFile(f.getPath());
                r.prepare();
                r.start();
            } catch (Throwable t) {
                r.release();
                throw t;
            }
            recorder = r;
        } catch (Throwable t) {
            // Some exceptions carry no message, so toString, which includes the class name, is
            // used for the page event and for AutoRecord.
            String why = t.getMessage() == null ? t.toString() : t.getMessage();
            Log.w(TAG, "开始录音失败 sid=" + sid, t);
            event("error", sid, key, why);
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            // Only automatic starts are reported back to AutoRecord; a start from the page gets
            // only the error event.
            if (auto) AutoRecord.onStartFailed(this, sid, why);
            return START_NOT_STICKY;
        }
        // These fields are written only after the recorder is running, so a failed start leaves
        // curSid at 0 and statusJson shows no recording.
        running = this;
        curSid = sid;
        curKey = key;
        curToken = intent.getStringExtra("token");
        curBase = intent.getStringExtra("base");
        curStopAt = intent.getLongExtra("stopAt", 0L);
        curAuto = auto;
        curLate = intent.getBooleanExtra("late", false);
        // The delay is measured from now and clamped at 0. A stop time 5 s in the past gives
        // max(0, -5000) = 0, so recording stops on the next main-loop turn.
        if (curStopAt > 0) handler.postDelayed(timedStop, Math.max(0L, curStopAt - System.currentTimeMillis()));
        Log.i(TAG, "开始录音 sid=" + sid + " key=" + key + " auto=" + auto + " stopAt=" + curStopAt);
        event("recording", sid, key, null);
        return START_NOT_STICKY;
    }

    /**
     * On O and later the low-importance channel is created on first use, and an ongoing
     * notification is shown. On Q and later the microphone foreground type is declared with it.
     */
    private void startForeground() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm != null && nm.getNotificationChannel(CHANNEL_ID) == null) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "课堂录音", NotificationManager.IMPORTANCE_LOW));
        }
        Notification n = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setContentTitle("正在录音")
                .setContentText("课堂录音进行中，停止后自动上传")
                .setOngoing(true)
                .build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(NOTI_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
        else startForeground(NOTI_ID, n);
    }

    /** 停止录音、退出前台，然后在后台上传。返回 JSON。 */
    static synchronized String beginStop(Context c) {
        // The method is synchronized on the class, so a stop from the page and the timed stop
        // cannot release the same recorder twice. The second caller finds running null and gets
        // the "not recording" result.
        RecordService s = running;
        if (s == null || s.recorder == null) return result(false, "error", "没有在录音");
        // Sid and key are copied before the shared fields are reset, because the event and the
        // upload below still need them.
        int sid = curSid;
        String key = curKey;
        s.handler.removeCallbacks(s.timedStop);
        try {
            // stop() throws when nothing valid was recorded, for example a very short take. The
            // error is only logged and release still runs; upload later drops an empty file.
            s.recorder.stop();
        } catch (Throwable t) {
            Log.w(TAG, "停止录音出错（录音可能太短）", t);
        }
        s.recorder.release();
        s.recorder = null;
        // Metadata is saved before the upload is queued because upload reads sid, token and base
        // from this entry. If saving fails, upload falls back to sid 0, the default site and an
        // empty token.
        try {
            JSONObject meta = new JSONObject().put("sid", sid).put("token", curToken).put("base", curBase);
            prefs(c).edit().putString(key, meta.toString()).apply();
        } catch (Throwable ignored) {
        }
        curSid = 0;
        curKey = "";
        curStopAt = 0L;
        running = null;
        // stopSelf leads to onDestroy, which finds recorder already null and does not call
        // beginStop again.
        s.stopForeground(STOP_FOREGROUND_REMOVE);
        s.stopSelf();
        Log.i(TAG, "停止录音 sid=" + sid + " key=" + key);
        event("stopped", sid, key, null);
        // The application context is captured because the worker may run after this service has
        // been destroyed.
        final Context app = c.getApplicationContext();
        final String k = key;
        uploader.execute(new Runnable() { @Override public void run() { upload(app, k); } });
        return result(true, "key", key);
    }

    /** 把所有留着的录音再传一遍，返回还在等上传的条数。 */
    static String beginRetry(Context c) {
        final Context app = c.getApplicationContext();
        int n = 0;
        // Every stored key counts as pending, whether or not its file still exists, and upload
        // drops entries with no usable file. The count is taken before any of the queued uploads
        // runs.
        for (final String key : prefs(app).getAll().keySet()) {
            n++;
            uploader.execute(new Runnable() { @Override public void run() { upload(app, key); } });
        }
        try {
            return new JSONObject().put("ok", true).put("pending", n).toString();
        } catch (Throwable t) {
            return "{\"ok\":true}";
        }
    }

    /** 上传一条录音：2xx 删文件和存档，否则都留着等重试。 */
    private static void upload(Context c, String key) {
        SharedPreferences p = prefs(c);
        File f = recFile(c, key);
        int sid = 0;
        HttpURLConnection conn = null;
        try {
            // A key with no metadata parses as an empty object, giving sid 0, the default site and
            // an empty token.
            JSONObject meta = new JSONObject(p.getString(key, "{}"));
            sid = meta.optInt("sid", 0);
            // A missing or zero-length file is dropped together with its entry, then reported as
            // upload_failed through the catch block below.
            if (!f.exists() || f.length() == 0) {
                // 没有可传的内容（录音太短等），不再留着重试
                f.delete();
                p.edit().remove(key).apply();
                throw new Exception("录音文件不存在或为空");
            }
            String base = meta.optString("base", "").trim();
            if (base.isEmpty()) base = MainActivity.SITE_ORIGIN;
            // Trailing slashes are stripped from the base first, so a base ending in "//" gets
            // exactly one slash before /api. The key is URL-encoded, and sid is appended as a
            // number.
            URL url = new URL(base.replaceAll("/+$", "") + "/api/record/upload?key="
                    + URLEncoder.encode(key, "UTF-8") + "&sid=" + sid);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(60000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // Fixed-length streaming sends a Content-Length equal to the file size instead of
            // buffering the whole body in memory.
            conn.setFixedLengthStreamingMode(f.length());
            conn.setRequestProperty("Content-Type", "audio/mp4");
            conn.setRequestProperty("Authorization", "Bearer " + meta.optString("token", ""));
            // The file is copied in 64 KB chunks. Closing the output stream ends the request body
            // before the response code is read.
            try (InputStream in = new FileInputStream(f); OutputStream out = conn.getOutputStream()) {
                byte[] buf = new byte[64 * 1024];
                int n;
                while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
            }
            int code = conn.getResponseCode();
            // Integer division keeps only the hundreds digit: 201 gives 2 and passes, while 304
            // gives 3 and 500 gives 5 and both fail. A failure leaves the file and entry in place
            // for a retry.
            if (code / 100 != 2) throw new Exception("服务器返回 HTTP " + code);
            f.delete();
            p.edit().remove(key).apply();
            Log.i(TAG, "录音已上传 sid=" + sid + " key=" + key);
            event("uploaded", sid, key, null);
        } catch (Throwable t) {
            Log.w(TAG, "录音上传失败，留着等重试 key=" + key, t);
            event("upload_failed", sid, key, t.getMessage() == null ? t.toString() : t.getMessage());
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /** 给网页的录音状态 JSON。 */
    static String statusJson(Context c) {
        // pending_uploads is the number of stored entries, which includes an upload that is still
        // running.
        try {
            return new JSONObject()
                    .put("ok", true)
                    .put("recording", curSid != 0)
                    .put("sid", curSid)
                    .put("key", curKey)
                    .put("auto", curAuto)
                    .put("late", curLate)
                    .put("stop_at", curStopAt)
                    .put("pending_uploads", prefs(c).getAll().size())
                    .toString();
        } catch (Throwable t) {
            return "{\"ok\":false}";
        }
    }

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    /**
     * The key is the file name under filesDir/rec with .m4a added, so recording and upload compute
     * the same path from the same key.
     */
    private static File recFile(Context c, String key) {
        return new File(new File(c.getFilesDir(), "rec"), key + ".m4a");
    }

    /**
     * Produces {"ok":ok, name:value}. If building the JSON fails, only the ok flag is returned, as
     * a hand-written string.
     */
    private static String result(boolean ok, String name, String value) {
        try {
            return new JSONObject().put("ok", ok).put(name, value).toString();
        } catch (Throwable t) {
            return "{\"ok\":" + ok + "}";
        }
    }

    /** 通知网页录音状态变化：recording / stopped / uploaded / upload_failed / error。 */
    private static void event(String state, int sid, String key, String error) {
        try {
            // The event JSON reaches the page as one quoted string argument. The && guard skips
            // the call when the page has not defined the handler, and any failure is swallowed so
            // events cannot break recording or upload.
            JSONObject o = new JSONObject().put("state", state).put("sid", sid).put("key", key);
            if (error != null) o.put("error", error);
            MainActivity.evalJs("window.__onRecordEvent && window.__onRecordEvent('" + MainActivity.jsStr(o.toString()) + "')");
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onDestroy() {
        // 服务被系统结束时，已录的部分照常停止并上传
        if (recorder != null) beginStop(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only by intents and the static methods.
        return null;
    }
}
