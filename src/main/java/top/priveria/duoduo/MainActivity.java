/*
 * Runs the teacher web app in one WebView and exposes window.AndroidApp, through which the page
 * asks for photo picking, sharing, gallery saves, APK installs, recording controls and reminder
 * sync. Bridge calls arrive off the UI thread. Most file and network work is queued on a
 * single-thread executor, and PDF prefetch runs on a second one. UI work is posted to mainHandler,
 * and results return through notifyPage, which calls optional window.__on… hooks on the page.
 * Several fields park a request while a permission dialog or a page load is pending, and each is
 * consumed once later. Files shared in from other apps are copied into a cache inbox and served to
 * the page through intercepted /__inbox/ requests.
 */
package top.priveria.duoduo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 多多教学助手 APP。
 * <p>
 * 一个 WebView 加载 {@link #HOME_URL}，业务全部由网页实现；原生侧通过 NativeBridge（window.AndroidApp）
 * 提供拍照 / 选图、分享、保存到相册、应用内更新、录音和上课提醒等能力。
 */
public class MainActivity extends Activity {

    private static final String TAG = "DuoduoApp";

    /** 老师端首页——WebView 主入口 */
    static final String SITE_ORIGIN = "https://school-site.example";
    /**
     * initWebView loads HOME_URL, and it is also the base URL and retry link of the offline page.
     * Tapping retry therefore goes through shouldOverrideUrlLoading as a same-site address, which
     * reloads the real page.
     */
    private static final String HOME_URL = SITE_ORIGIN + "/m";

    // onActivityResult / onRequestPermissionsResult 请求码
    private static final int REQ_CAPTURE = 1001;       // 拍照
    /**
     * onActivityResult and onRequestPermissionsResult branch on these values alone, so every
     * request code must stay distinct.
     */
    private static final int REQ_GALLERY = 1002;       // 系统相册 / 文件
    private static final int REQ_PERM_CAMERA = 1003;   // 申请相机运行时权限
    private static final int REQ_PERM_WRITE = 1004;    // 申请存储写入权限（保存图片）
    private static final int REQ_PICK_DOC = 1005;      // 选取 PDF 文档
    private static final int REQ_PERM_AUDIO = 1006;    // 申请录音 + 通知权限

    private WebView webView;
    private ProgressBar progress;

    // 网页 <input type=file> 回传通道
    private ValueCallback<Uri[]> filePathCallback;
    // 拍照时的临时文件
    private File captureFile;
    // 等待相机运行时权限的网页 getUserMedia 请求
    private PermissionRequest pendingWebPerm;

    // 双击返回键退出
    private long lastBackPressed = 0;

    // 是否已展示过离线页（避免反复覆盖）
    private boolean offlineShown = false;

    // 从上课提醒通知打开时暂存的课程 id，页面就绪后再让网页打开
    private volatile int pendingOpenSched = 0;
    // 页面是否已经加载完、能接 JS 了
    private volatile boolean pageReady = false;

    // 录音请求在等麦克风权限时暂存的参数，授权结果回来后再启动录音
    private int pendingRecSid = 0;
    /**
     * startRecording2 fills the five pending recording fields together when the microphone
     * permission is missing. The audio branch of onRequestPermissionsResult reads them and resets
     * them together. A sid of 0 means nothing is waiting.
     */
    private String pendingRecKey;
    private String pendingRecToken;
    private String pendingRecBase;
    private long pendingRecStopAt;

    // JS 字符串安全转义（拼进单引号字符串后交给 evaluateJavascript）
    static String jsStr(String s) {
        // Backslashes are escaped first so that the escapes added for quotes are not doubled
        // again. CR and LF become spaces, because a raw line break would end the single-quoted JS
        // literal. Example: it's\ok becomes it\'s\\ok. A null input yields an empty string, so the
        // page receives '' rather than the word null.
        return s == null ? "" : s.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"").replace("\r", " ").replace("\n", " ");
    }

    /**
     * Background tasks and bridge methods reach the UI thread through this handler: notifyPage,
     * toasts from workers and intent launches are all posted here.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Because it has a single thread, installs, shares, saves, picked-document reads,
     * external-file copies and inbox deletions run one after another in submission order and never
     * overlap each other.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    // PDF 预取用单独的后台线程，和分享 / 保存用的 executor 分开
    private final ExecutorService prefetchExecutor = Executors.newSingleThreadExecutor();
    /**
     * Holds the cache key while doPrefetchPdf downloads it, and is cleared in that method's
     * finally block. doSharePdf polls it to decide whether waiting for the same PDF is worthwhile.
     * Prefetch needs its own thread for this: if it shared the executor, a waiting share would
     * block the download it waits for.
     */
    private volatile String prefetchInflight = null; // 当前正在预取的 key

    // 外部应用分享进来的文件信息（JSON：token/name/size/mime），页面就绪后通过 window.__onExternalFile 喂给页面
    private volatile String pendingInboxJson = null;
    // 网页自己维护的返回层级，大于 1 时返回键交给网页处理
    private volatile int webBackDepth = 1;

    // 刚调起系统分享面板，等窗口失去焦点时通知网页
    private volatile boolean awaitingShareShown = false;
    /**
     * Set on the UI thread just before the share chooser starts. onWindowFocusChanged compares it
     * with SHARE_TIMEOUT so that a focus loss long after the launch is not reported as the chooser
     * opening.
     */
    private volatile long awaitingShareSince = 0L;
    // 调起分享后超过这个时长才失去焦点，就不再当作分享面板弹出
    private static final long SHARE_TIMEOUT = 15000L;

    // 追加到 User-Agent 的 APP 标记
    private static final String UA_TAG = " DUODUO/1.3.0";

    // 网页通过 /__inbox/<token> 读取收件箱里的外部文件
    private static final String INBOX_PREFIX = "/__inbox/";
    // 外部文件大小上限
    private static final long INBOX_MAX_BYTES = 100L * 1024 * 1024; // 100 MB

    // 等待存储权限时暂存的保存参数
    private volatile String pendingSaveUrl = null;
    /**
     * Set on the UI thread right before the storage permission request. The REQ_PERM_WRITE branch
     * consumes it once, clearing both fields before it retries the save.
     */
    private volatile String pendingSaveName = null;

    // 保存图片所用的相册目录名
    private static final String GALLERY_ALBUM = "多多教学助手";

    /** 当前 Activity，供 evalJs 等静态入口使用。 */
    static volatile MainActivity INSTANCE;

    /** 在主线程向网页执行一段 JS；Activity 不在时忽略。 */
    static void evalJs(final String js) {
        // INSTANCE is read once into a local, so an onDestroy that clears the field cannot null it
        // between the check and the call.
        final MainActivity act = INSTANCE;
        if (act == null) return;
        act.notifyPage(js);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned before the WebView is created, so static evalJs callers can reach this activity
        // as soon as the page starts loading.
        INSTANCE = this;
        setContentView(R.layout.activity_main);
        initWebView();
        // 重新设置上课提醒闹钟
        try { CourseReminder.rearm(this); } catch (Throwable t) { Log.w(TAG, "重建上课提醒闹钟失败", t); }
        // 处理启动时带来的通知跳转 / 外部文件
        handleExternalIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newer intent instead of the launch
        // intent. Its extras are then handled exactly as on first launch.
        setIntent(intent);
        handleExternalIntent(intent);
    }

    @Override
    protected void onDestroy() {
        // The static reference is cleared only if it still points here, because a newer instance
        // may already have replaced it in its own onCreate.
        if (INSTANCE == this) INSTANCE = null;
        // shutdownNow interrupts running tasks and drops queued ones. A share thread sleeping in
        // the prefetch wait loop leaves through its InterruptedException branch.
        executor.shutdownNow();
        prefetchExecutor.shutdownNow();
        if (webView != null) {
            // Loading about:blank before destroy replaces the live page. Any failure in these
            // steps is swallowed, so the field is still cleared.
            try { webView.stopLoading(); webView.loadUrl("about:blank"); webView.destroy(); } catch (Throwable ignore) {}
            webView = null;
        }
        super.onDestroy();
    }

    /** 调起分享后窗口失去焦点，即认为分享面板已弹出，通知网页。 */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Only a focus loss while a share is awaited counts; regaining focus or any other loss
        // returns at once. The flag is cleared before the timeout check, so one chooser launch
        // yields at most one callback.
        if (hasFocus || !awaitingShareShown) return;
        awaitingShareShown = false;
        // Example: the chooser starts at t and focus is lost at t+20000 ms. The difference of
        // 20000 exceeds 15000, so the page is not told.
        if (System.currentTimeMillis() - awaitingShareSince > SHARE_TIMEOUT) return;
        Log.i(TAG, "分享面板已弹出 → 通知网页");
        notifyPage("window.__onShareShown && window.__onShareShown()");
    }

    // ---------- WebView 初始化 ----------

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    private void initWebView() {
        webView = findViewById(R.id.webview);
        progress = findViewById(R.id.progress);

        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);                 // 页面全是 JS 交互，必须开
        s.setDomStorageEnabled(true);                 // 登录态等用 localStorage
        s.setDatabaseEnabled(true);
        s.setAllowFileAccess(true);
        s.setAllowContentAccess(true);
        s.setLoadWithOverviewMode(true);              // 自适应宽度
        s.setUseWideViewPort(true);
        s.setSupportZoom(false);                      // 禁止捏合缩放
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        s.setMediaPlaybackRequiresUserGesture(false); // 允许页面内 video / audio 自动播放
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        s.setTextZoom(100);

        // APP 标记（给网页识别“运行在 APP 内”）
        String ua = s.getUserAgentString();
        if (ua == null) ua = "";
        // The tag is checked in trimmed form, so it is appended only once even if the settings
        // already carry it. The result is the stock agent followed by a space and the tag.
        if (!ua.contains(UA_TAG.trim())) s.setUserAgentString(ua + UA_TAG);

        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        // 允许用 chrome://inspect 调试
        WebView.setWebContentsDebuggingEnabled(true);

        webView.setBackgroundColor(Color.WHITE);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        webView.setWebViewClient(new AppWebViewClient());
        webView.setWebChromeClient(new AppWebChromeClient());
        webView.setDownloadListener(new AppDownloadListener());
        // Registered before loadUrl so that window.AndroidApp exists for the first page. Every
        // public @JavascriptInterface method of NativeBridge becomes callable from the page.
        webView.addJavascriptInterface(new NativeBridge(), "AndroidApp");

        // The first load; progress and errors from here on are reported to the two client objects
        // set above.
        webView.loadUrl(HOME_URL);
    }

    // ---------- 权限 ----------

    private boolean wantsVideo(PermissionRequest request) {
        // Only a request that includes RESOURCE_VIDEO_CAPTURE needs the Android camera permission.
        // A null resource list is treated as not wanting video.
        String[] res = request.getResources();
        if (res == null) return false;
        for (String r : res) {
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r)) return true;
        }
        return false;
    }

    private boolean hasCameraPermission() {
        // Any exception from checkSelfPermission is treated as not granted, so callers go on to
        // request the permission instead of crashing.
        try { return checkSelfPermission("android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED; } catch (Throwable t) { return false; }
    }

    private void requestCameraPermission() {
        // When the permission is already granted, no dialog is shown and no REQ_PERM_CAMERA result
        // will arrive. onPermissionRequest calls this only when the permission is missing.
        if (hasCameraPermission()) return;
        try {
            requestPermissions(new String[]{"android.permission.CAMERA"}, REQ_PERM_CAMERA);
        } catch (Throwable t) {
            Log.w(TAG, "申请相机权限失败", t);
        }
    }

    private boolean hasAudioPermission() {
        try { return checkSelfPermission("android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED; } catch (Throwable t) { return false; }
    }

    /** 申请录音权限，Android 13 起顺带申请通知权限。 */
    private void requestAudioPermission() {
        try {
            List<String> perms = new ArrayList<>();
            // Both permissions go into one request. On Android 13 or later with neither granted,
            // the array holds two names; otherwise it holds one or none. An empty list returns
            // without a request, so no callback follows.
            if (!hasAudioPermission()) perms.add("android.permission.RECORD_AUDIO");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !hasNotiPermission()) perms.add("android.permission.POST_NOTIFICATIONS");
            if (perms.isEmpty()) return;
            requestPermissions(perms.toArray(new String[0]), REQ_PERM_AUDIO);
        } catch (Throwable t) {
            Log.w(TAG, "申请录音权限失败", t);
        }
    }

    private boolean hasNotiPermission() {
        // Below Android 13, notifications need no runtime grant, so this reports true there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true;
        try { return checkSelfPermission("android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED; } catch (Throwable t) { return false; }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQ_PERM_AUDIO) {
            // The microphone permission is re-checked directly instead of reading grantResults.
            // The same request may also carry the notification permission, and only the microphone
            // decides whether recording can start.
            boolean granted = hasAudioPermission();
            Log.i(TAG, "录音权限结果 = " + granted + "（通知权限 = " + hasNotiPermission() + "）");
            // The parked arguments are copied out and the fields reset before anything else. A
            // repeated or late callback then finds sid 0 and returns without starting a second
            // recording.
            int sid = pendingRecSid;
            String key = pendingRecKey;
            String token = pendingRecToken;
            String base = pendingRecBase;
            long stopAt = pendingRecStopAt;
            pendingRecSid = 0;
            pendingRecBase = null;
            pendingRecToken = null;
            pendingRecKey = null;
            pendingRecStopAt = 0L;
            if (sid <= 0) return;
            if (!granted) {
                // The error JSON is placed inside a single-quoted JS literal, hence jsStr. The
                // page receives state error with a message pointing to the app's permission
                // settings.
                notifyPage("window.__onRecordEvent && window.__onRecordEvent('"
                        + jsStr("{\"state\":\"error\",\"error\":\"没有麦克风权限，请到「设置 → 应用 → 多多教学助手 → 权限」里打开麦克风\"}")
                        + "')");
                toast(getString(R.string.need_mic));
                return;
            }
            // beginStart's JSON result goes to the page through __onRecordPerm. That callback is
            // the delayed answer to the need_permission reply that startRecording2 returned
            // earlier.
            String r = RecordService.beginStart(this, sid, key, token, base, stopAt);
            Log.i(TAG, "权限通过后启动录音：" + r);
            markRecordedIfStarted(sid, r);
            notifyPage("window.__onRecordPerm && window.__onRecordPerm('" + jsStr(r) + "')");
            return;
        }
        if (requestCode == REQ_PERM_WRITE) {
            // A null url means no save was parked, so the result is ignored.
            final String url = pendingSaveUrl;
            final String name = pendingSaveName;
            pendingSaveUrl = null;
            pendingSaveName = null;
            if (url == null) return;
            if (!hasWritePermission()) {
                Log.w(TAG, "存储权限被拒，无法保存到相册");
                notifyPage("window.__onImageSaved && window.__onImageSaved(false,'没有存储权限，无法保存到相册','')");
                return;
            }
            // With the permission granted, the retried doSaveImage passes its pre-Android-10 check
            // and writes to the gallery. It runs on executor because it downloads and copies
            // files.
            executor.execute(new Runnable() { @Override public void run() { doSaveImage(url, name); } });
            return;
        }
        // Any other code goes to the superclass. What remains below is the camera request made on
        // behalf of a page's getUserMedia call.
        if (requestCode != REQ_PERM_CAMERA) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        boolean granted = hasCameraPermission();
        Log.i(TAG, "相机权限结果 = " + granted);
        PermissionRequest req = pendingWebPerm;
        pendingWebPerm = null;
        // A null req means no page request was parked, so there is nothing to answer.
        if (req == null) return;
        try {
            if (granted) {
                // Grants exactly the resources the page asked for. A denial also shows a toast so
                // the user knows why the page gets no camera.
                req.grant(req.getResources());
            } else {
                req.deny();
                toast(getString(R.string.need_camera));
            }
        } catch (Throwable t) {
            Log.w(TAG, "回话 getUserMedia 失败", t);
        }
    }

    private void openAppSettings() {
        try {
            Intent i = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
            // The package: URI opens the details screen of this app rather than the general
            // settings list.
            i.setData(Uri.parse("package:" + getPackageName()));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } catch (Throwable t) {
            Log.w(TAG, "打开应用设置失败", t);
            toast(getString(R.string.need_camera));
        }
    }

    // ---------- 拍照 / 选图 / 选文档 ----------

    private boolean launchCamera() {
        try {
            // Photos go to a private cache subfolder and are exposed to the camera app through
            // this app's FileProvider authority (package name plus .fileprovider). The grant flags
            // let the camera write to that URI.
            File dir = new File(getCacheDir(), "capture");
            if (!dir.exists() && !dir.mkdirs()) return false;
            File f = new File(dir, "shot_" + System.currentTimeMillis() + ".jpg");
            Uri out = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", f);
            Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            i.putExtra(MediaStore.EXTRA_OUTPUT, out);
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // captureFile is set just before launch so onActivityResult can find the photo. The
            // catch branch resets it, so a failed launch leaves no stale file reference.
            captureFile = f;
            startActivityForResult(i, REQ_CAPTURE);
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "launchCamera 失败", t);
            captureFile = null;
            // A message containing revoked permission or Permission Denial is treated as a camera
            // permission problem and sends the user to app settings. Any other failure suggests
            // the album or file option instead.
            String msg = t.getMessage() == null ? "" : t.getMessage();
            // 相机权限被撤销时引导去应用设置
            if (msg.contains("revoked permission") || msg.contains("Permission Denial")) {
                toast(getString(R.string.camera_denied_settings));
                openAppSettings();
            } else {
                toast("无法打开相机，请改用「相册 / 文件」");
            }
            return false;
        }
    }

    private boolean launchGallery(boolean multiple) {
        // On Android 13 and later the system photo picker is tried first, limited to 30 images
        // when multiple selection is wanted. If that intent cannot start, execution falls through
        // to ACTION_GET_CONTENT with a chooser.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                Intent i = new Intent("android.provider.action.PICK_IMAGES");
                i.setType("image/*");
                if (multiple) i.putExtra("android.provider.extra.PICK_IMAGES_MAX", 30);
                startActivityForResult(i, REQ_GALLERY);
                return true;
            } catch (Throwable t) {
                Log.w(TAG, "ACTION_PICK_IMAGES 不可用，回退 GET_CONTENT", t);
            }
        }
        try {
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.setType("image/*");
            i.addCategory(Intent.CATEGORY_OPENABLE);
            // With EXTRA_ALLOW_MULTIPLE the picks come back as ClipData, which onActivityResult
            // reads before getData.
            if (multiple) i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            startActivityForResult(Intent.createChooser(i, getString(R.string.pick_album)), REQ_GALLERY);
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "launchGallery 失败", t);
            return false;
        }
    }

    private boolean launchDocumentPicker() {
        try {
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            // Only PDFs are offered. The result comes back under REQ_PICK_DOC and is copied into
            // the inbox rather than handed to a file input.
            i.setType("application/pdf");
            i.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(Intent.createChooser(i, getString(R.string.pick_document)), REQ_PICK_DOC);
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "launchDocumentPicker 失败", t);
            return false;
        }
    }

    /** 「拍照 / 相册」二选一弹窗。 */
    private void showPickDialog(final boolean multiple) {
        try {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.pick_source)
                    .setItems(new CharSequence[]{getString(R.string.pick_camera), getString(R.string.pick_album)}, (d, which) -> {
                        // which is 0 for the camera entry and 1 for the album entry, matching the
                        // array order. Each failure path calls deliver(null), so the page's
                        // pending file input is answered with a cancel instead of waiting.
                        if (which == 0) {
                            if (!launchCamera()) {
                                toast("无法打开相机");
                                deliver(null);
                            }
                        } else if (!launchGallery(multiple)) {
                            toast("无法打开相册");
                            deliver(null);
                        }
                    })
                    .setOnCancelListener(d -> deliver(null))
                    .show();
        } catch (Throwable t) {
            // If the dialog itself cannot be shown, the pending callback is cancelled at once.
            deliver(null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_PICK_DOC) {
            // A cancelled picker or a missing URI sends null to __onExternalFile, so the page can
            // leave its waiting state.
            final Uri picked = (resultCode == RESULT_OK && data != null) ? data.getData() : null;
            if (picked == null) {
                notifyPage("window.__onExternalFile && window.__onExternalFile(null)");
                return;
            }
            // Reading the document is file IO, so it runs on executor. receiveExternalFile then
            // publishes it the same way as a file shared in from another app.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        receiveExternalFile(picked, getContentResolver().getType(picked));
                    } catch (Throwable t) {
                        Log.w(TAG, "读取所选文档失败", t);
                        notifyPage("window.__onExternalFile && window.__onExternalFile(null)");
                        mainHandler.post(new Runnable() { @Override public void run() { toast(getString(R.string.recv_failed)); } });
                    }
                }
            });
            return;
        }
        // Past this point only camera and gallery results remain. Both end in deliver, which
        // answers the page's pending file input.
        if (requestCode != REQ_CAPTURE && requestCode != REQ_GALLERY) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        List<Uri> result = new ArrayList<>();
        if (resultCode == RESULT_OK) {
            if (requestCode == REQ_CAPTURE) {
                // For the camera, data is ignored and the photo is read from captureFile, which
                // the camera app wrote through EXTRA_OUTPUT. A missing or empty file means no
                // usable shot.
                Uri u = captureFileUri();
                if (u != null) {
                    result.add(u);
                } else {
                    toast("没有拿到照片，请重试");
                }
            } else if (data != null) {
                // Multi-select results arrive in ClipData and single picks in getData. Each URI is
                // first copied into this app's cache on the UI thread. An item that fails to copy
                // is left out rather than failing the whole selection.
                ClipData clip = data.getClipData();
                if (clip != null && clip.getItemCount() > 0) {
                    for (int i = 0; i < clip.getItemCount(); i++) {
                        Uri u = copyToCache(clip.getItemAt(i).getUri());
                        if (u != null) result.add(u);
                    }
                } else if (data.getData() != null) {
                    Uri u = copyToCache(data.getData());
                    if (u != null) result.add(u);
                }
            }
        }
        captureFile = null;
        // An empty list becomes null, which the WebView treats as a cancelled choice. captureFile
        // is cleared for every result, including cancelled ones.
        deliver(result.isEmpty() ? null : result.toArray(new Uri[0]));
    }

    private Uri captureFileUri() {
        try {
            File f = captureFile;
            // A file that was never written or is empty yields null, so onActivityResult asks the
            // user to retry.
            if (f == null || !f.exists() || f.length() == 0) return null;
            return FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", f);
        } catch (Throwable t) {
            Log.w(TAG, "captureFileUri 失败", t);
            return null;
        }
    }

    /** 把选到的图片拷进本 APP 缓存，换成自己的 FileProvider URI 交给网页。 */
    private Uri copyToCache(Uri src) {
        if (src == null) return null;
        // A URI already under this app's own FileProvider authority, such as one from
        // captureFileUri, is returned unchanged instead of copied.
        if ((getPackageName() + ".fileprovider").equals(src.getAuthority())) return src;
        InputStream in = null;
        FileOutputStream out = null;
        try {
            in = getContentResolver().openInputStream(src);
            if (in == null) return null;
            File dir = new File(getCacheDir(), "picked");
            if (!dir.exists() && !dir.mkdirs()) return null;
            // The name is pick_, the current time in milliseconds, an underscore, a random number
            // from 0 to 999, and .jpg. The .jpg suffix is used whatever the source type is.
            File f = new File(dir, "pick_" + System.currentTimeMillis() + "_" + (int) (Math.random() * 1000.0) + ".jpg");
            out = new FileOutputStream(f);
            byte[] buf = new byte[128 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            out.flush();
            // A zero-byte copy returns null, so the caller drops that item.
            if (f.length() == 0) return null;
            return FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", f);
        } catch (Throwable t) {
            Log.w(TAG, "copyToCache 失败: " + src, t);
            return null;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /** 把选择结果回传网页（null 表示取消），回传后清空通道。 */
    private void deliver(Uri[] uris) {
        ValueCallback<Uri[]> cb = filePathCallback;
        // The field is cleared before the callback runs. A second deliver, such as from the
        // dialog's cancel listener, then finds it null and does nothing, so each file input is
        // answered once.
        filePathCallback = null;
        if (cb == null) return;
        try {
            cb.onReceiveValue(uris);
        } catch (Throwable t) {
            Log.w(TAG, "回传选择结果失败", t);
        }
    }

    /** 网络 / 加载失败时显示一个重试页（仍用 HOME_URL，联网后可重新加载）。 */
    private void showOffline(String reason) {
        // offlineShown keeps further main-frame errors from rebuilding the page.
        // shouldOverrideUrlLoading resets it when a same-site navigation begins.
        if (offlineShown || webView == null) return;
        offlineShown = true;
        // The reason text is the only outside value inserted, and each < in it is turned into &lt;
        // so it shows as text.
        String html = "<!doctype html><html lang='zh'><head><meta charset='utf-8'>"
                + "<meta name='viewport' content='width=device-width,initial-scale=1'>"
                + "<style>body{font:16px/1.9 -apple-system,'PingFang SC',sans-serif;margin:0;padding:64px 28px;"
                + "text-align:center;color:#333;background:#fff}h1{font-size:20px;margin:0 0 14px}"
                + "p{color:#888;margin:0 0 8px}small{color:#bbb;font-size:12px;word-break:break-all}"
                + "a{display:inline-block;margin-top:32px;padding:15px 52px;background:#2E7D57;"
                + "color:#fff;border-radius:10px;text-decoration:none;font-weight:600}</style></head><body>"
                + "<h1>" + getString(R.string.net_error) + "</h1>"
                + "<p>" + getString(R.string.please_retry) + "</p>"
                + "<small>" + reason.replace("<", "&lt;") + "</small>"
                + "<br><a href='" + HOME_URL + "'>" + getString(R.string.reload) + "</a>"
                + "</body></html>";
        // The base URL is HOME_URL, so the retry link passes isSiteUrl, stays in the WebView and
        // reloads the home page.
        webView.loadDataWithBaseURL(HOME_URL, html, "text/html", "utf-8", null);
    }

    // ---------- PDF 预取 ----------

    private boolean isUsable(File f) {
        // A file counts as usable only when it exists and holds at least one byte. Downloads are
        // written under a .part name first, so a partial download never carries the .pdf name.
        return f != null && f.exists() && f.length() > 0;
    }

    /**
     * Returns cache/pdfprefetch, creating it when absent. The prefetch and share paths both look
     * up keys here.
     */
    private File prefetchDir() {
        File dir = new File(getCacheDir(), "pdfprefetch");
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    /** 预取缓存的 key：完整下载地址的 MD5。 */
    private String prefetchKey(String url) throws Exception {
        // Hashing the absolute URL maps relative and absolute spellings of one address to the same
        // key. Each digest byte becomes two lowercase hex digits, so the key is always 32
        // characters; a byte of 10 becomes 0a.
        byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private void doPrefetchPdf(String url, String name) {
        long start = System.currentTimeMillis();
        String key = null;
        try {
            // absoluteUrl throws on an empty url. The catch then reports failure with an empty
            // key.
            String abs = absoluteUrl(url);
            key = prefetchKey(abs);
            File dir = prefetchDir();
            File cached = new File(dir, key + ".pdf");
            // An existing cached copy is reported as success with a cost of 0 ms, and no download
            // starts.
            if (isUsable(cached)) {
                Log.i(TAG, "prefetch 已有缓存 " + key + " " + cached.length() + " 字节");
                notifyPrefetch(key, url, true, cached.length(), 0L);
                return;
            }
            File part = new File(dir, key + ".part");
            // prefetchInflight is set only right before the download, so doSharePdf waits only
            // while bytes are actually being fetched for this key.
            prefetchInflight = key;
            Log.i(TAG, "prefetch 开始 key=" + key + " url=" + abs);
            // The download goes to .part and is renamed only when complete, so isUsable never sees
            // a half-written .pdf.
            downloadFile(abs, part);
            if (cached.exists() && !cached.delete()) throw new Exception("无法覆盖旧预取文件");
            if (!part.renameTo(cached)) throw new Exception("预取文件改名失败");
            // Cleanup runs after the new file has its final name. The key is passed so that this
            // file is never among those deleted.
            cleanupPrefetchCache(dir, key);
            long cost = System.currentTimeMillis() - start;
            Log.i(TAG, "prefetch 完成 " + key + " " + cached.length() + " 字节 " + cost + "ms");
            // The page gets the original url, not the absolute one, so it can match the callback
            // to its own request. The size and elapsed milliseconds come along.
            notifyPrefetch(key, url, true, cached.length(), cost);
        } catch (Throwable t) {
            Log.w(TAG, "prefetch 失败", t);
            notifyPrefetch(key == null ? "" : key, url, false, 0L, System.currentTimeMillis() - start);
        } finally {
            // The marker is cleared only if it still names this key.
            if (key != null && key.equals(prefetchInflight)) prefetchInflight = null;
        }
    }

    /** 清理预取目录：删掉 .part 和超过 12 小时的文件，其余最多保留最近 6 份（不算刚下好的那份）。 */
    private void cleanupPrefetchCache(File dir, String keepKey) {
        // Example: with nine recent PDFs besides the new one, sorting newest first keeps indices 0
        // to 5 and deletes 6, 7 and 8. The age limit is 12 × 60 × 60 × 1000 = 43,200,000 ms.
        File[] files = dir.listFiles();
        if (files == null) return;
        long now = System.currentTimeMillis();
        List<File> kept = new ArrayList<>();
        for (File f : files) {
            if (f == null) continue;
            // Every .part file is removed. Prefetch runs on one thread, so by this point the
            // current download has already been renamed.
            if (f.getName().endsWith(".part")) {
                f.delete();
            } else if (!f.getName().equals(keepKey + ".pdf")) {
                if (now - f.lastModified() > 12 * 60 * 60 * 1000L) {
                    f.delete();
                } else {
                    kept.add(f);
                }
            }
        }
        // Sorting by lastModified descending puts the newest first, so they survive the trim
        // below.
        Collections.sort(kept, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        for (int i = 6; i < kept.size(); i++) kept.get(i).delete();
    }

    private void notifyPrefetch(String key, String url, boolean ok, long size, long costMs) {
        // key and url pass through jsStr because they sit in single-quoted literals; ok, size and
        // cost are written as raw JS literals. The call shape is __onPrefetch(key, url, ok, size,
        // costMs).
        notifyPage("window.__onPrefetch && window.__onPrefetch('" + jsStr(key) + "','" + jsStr(url) + "',"
                + (ok ? "true" : "false") + "," + size + "," + costMs + ")");
    }

    private void copyFile(File src, File dst) throws Exception {
        InputStream in = null;
        FileOutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);
            byte[] buf = new byte[128 * 1024];
            int n;
            // Unlike copyToCache, this loop runs to end of stream (-1) and simply skips
            // zero-length reads.
            while ((n = in.read(buf)) != -1) {
                if (n > 0) out.write(buf, 0, n);
            }
            out.flush();
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    // ---------- 分享 ----------

    private void doSharePdf(String url, String name) {
        long start = System.currentTimeMillis();
        try {
            // Each share gets a fresh folder under cache/shared, named after the current
            // millisecond. cleanupShareCache then removes every other folder, so only the latest
            // batch stays in the cache.
            File root = new File(getCacheDir(), "shared");
            if (!root.exists() && !root.mkdirs()) throw new Exception("无法创建缓存目录");
            String batch = String.valueOf(System.currentTimeMillis());
            File dir = new File(root, batch);
            if (!dir.exists() && !dir.mkdirs()) throw new Exception("无法创建缓存目录");
            cleanupShareCache(root, batch);

            String abs = absoluteUrl(url);
            String fileName = sanitizeFileName(name);
            // A name that is empty after sanitizing becomes a default. A missing .pdf suffix,
            // checked case-insensitively, is appended. Example: Report becomes Report.pdf, and
            // a/b.PDF becomes a_b.PDF.
            if (fileName.length() == 0) fileName = "作业反馈.pdf";
            if (!fileName.toLowerCase().endsWith(".pdf")) fileName = fileName + ".pdf";
            File part = new File(dir, fileName + ".part");
            final File target = new File(dir, fileName);

            // 优先用预取缓存；同一份正在预取时最多等 40 秒
            boolean hit = false;
            try {
                String key = prefetchKey(abs);
                File cached = new File(prefetchDir(), key + ".pdf");
                // Waits in 100 ms steps for at most 400 rounds, about 40 seconds. It waits only
                // while the cached file is not yet usable and the prefetch thread is working on
                // this same key. Any other key, or an idle prefetch thread, ends the loop at once.
                for (int i = 0; i < 400 && !isUsable(cached) && key.equals(prefetchInflight); i++) {
                    Thread.sleep(100L);
                }
                if (isUsable(cached)) {
                    // The cached PDF is copied, not moved, so it stays available for later shares
                    // of the same URL.
                    copyFile(cached, part);
                    if (part.length() <= 0) throw new Exception("预取副本为空");
                    hit = true;
                    Log.i(TAG, "sharePdf 命中预取缓存 " + key + " " + part.length() + " 字节");
                }
            } catch (InterruptedException e) {
                // The interrupt flag is restored, then execution falls through to a fresh
                // download. Errors reading the cache likewise fall back to downloading.
                Thread.currentThread().interrupt();
            } catch (Throwable t) {
                Log.w(TAG, "读预取缓存失败，回退为现下", t);
            }
            // downloadFile runs whenever the cache missed, timed out or failed.
            if (!hit) downloadFile(abs, part);
            // A leftover target of the same name is deleted first. The finished .part is moved
            // into place only after it is complete.
            if (target.exists() && !target.delete()) throw new Exception("无法覆盖旧文件");
            if (!part.renameTo(target)) throw new Exception("生成分享文件失败");
            Log.i(TAG, "sharePdf " + (hit ? "命中预取" : "现下") + " 耗时 " + (System.currentTimeMillis() - start)
                    + "ms " + target.length() + " 字节 " + fileName);

            // The content URI comes from this app's FileProvider. The send intent grants read
            // access to whichever app the user picks.
            final Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", target);
            final String shownName = fileName;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        Intent send = new Intent(Intent.ACTION_SEND);
                        send.setType("application/pdf");
                        send.putExtra(Intent.EXTRA_STREAM, uri);
                        send.putExtra(Intent.EXTRA_SUBJECT, shownName);
                        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        Intent chooser = Intent.createChooser(send, getString(R.string.share_title));
                        // The timestamp and flag are set just before startActivity, so the focus
                        // loss caused by the chooser opening triggers __onShareShown. If the
                        // launch throws, the flag is cleared again.
                        awaitingShareSince = System.currentTimeMillis();
                        awaitingShareShown = true;
                        startActivity(chooser);
                    } catch (Throwable t) {
                        awaitingShareShown = false;
                        Log.w(TAG, "调起分享失败", t);
                        toast("分享失败：" + t.getMessage());
                    }
                }
            });
        } catch (final Throwable t) {
            Log.w(TAG, "sharePdf 失败", t);
            // Failures reach the page through __onShareFail with the exception message, escaped
            // for a single-quoted literal. The user also sees a toast.
            notifyPage("window.__onShareFail && window.__onShareFail('" + jsStr(t.getMessage()) + "')");
            mainHandler.post(new Runnable() { @Override public void run() { toast("生成分享文件失败：" + t.getMessage()); } });
        }
    }

    /** 分享单张图片：src 可以是 data: URI（base64）或图片地址。 */
    private void doShareImage(String src, String name) {
        long start = System.currentTimeMillis();
        try {
            // src may be a data: URI or an image address. Empty input fails before any folder is
            // touched.
            String data = src == null ? "" : src.trim();
            if (data.isEmpty()) throw new Exception("图片数据为空");
            File root = new File(getCacheDir(), "shared");
            if (!root.exists() && !root.mkdirs()) throw new Exception("无法创建缓存目录");
            String batch = String.valueOf(System.currentTimeMillis());
            File dir = new File(root, batch);
            if (!dir.exists() && !dir.mkdirs()) throw new Exception("无法创建缓存目录");
            cleanupShareCache(root, batch);

            String mime = "image/png";
            String ext = "png";
            String base64 = null;
            // The header is the text between data: and the first comma. Example:
            // data:image/jpeg;base64,... gives image/jpeg;base64, so the file becomes .jpg with
            // type image/jpeg. Any other header keeps the png defaults, and a header without
            // base64 is rejected.
            if (data.startsWith("data:")) {
                int comma = data.indexOf(',');
                if (comma < 0) throw new Exception("图片数据格式不对");
                String header = data.substring(5, comma).toLowerCase();
                if (header.contains("jpeg") || header.contains("jpg")) {
                    mime = "image/jpeg";
                    ext = "jpg";
                }
                if (!header.contains("base64")) throw new Exception("暂不支持非 base64 的图片数据");
                base64 = data.substring(comma + 1);
            } else if (data.toLowerCase().contains(".jpg") || data.toLowerCase().contains(".jpeg")) {
                mime = "image/jpeg";
                ext = "jpg";
            }

            String clean = sanitizeFileName(name);
            // A trailing extension of 1 to 5 letters or digits is replaced by the chosen one:
            // photo.png with JPEG data becomes photo.jpg. An empty name uses a default stem.
            final String shownName = (clean.length() == 0 ? "反馈" : clean).replaceAll("\\.[A-Za-z0-9]{1,5}$", "") + "." + ext;
            File part = new File(dir, shownName + ".part");
            File target = new File(dir, shownName);
            if (base64 != null) {
                byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
                // Decoded data under 1024 bytes is rejected, the same floor used by
                // writeDataUriToFile and doShareImages.
                if (bytes == null || bytes.length < 1024) throw new Exception("图片数据太小，可能是空白图");
                FileOutputStream out = new FileOutputStream(part);
                try {
                    out.write(bytes);
                    out.flush();
                } finally {
                    closeQuietly(out);
                }
            } else {
                // An address is resolved with absoluteUrl and downloaded the same way as a PDF.
                downloadFile(absoluteUrl(data), part);
            }
            if (part.length() <= 0) throw new Exception("图片写入失败");
            if (target.exists() && !target.delete()) throw new Exception("无法覆盖旧文件");
            if (!part.renameTo(target)) throw new Exception("生成分享文件失败");
            Log.i(TAG, "shareImage 耗时 " + (System.currentTimeMillis() - start) + "ms " + target.length() + " 字节 " + shownName);

            final Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", target);
            final String sendType = mime;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        Intent send = new Intent(Intent.ACTION_SEND);
                        send.setType(sendType);
                        send.putExtra(Intent.EXTRA_STREAM, uri);
                        send.putExtra(Intent.EXTRA_SUBJECT, shownName);
                        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        Intent chooser = Intent.createChooser(send, getString(R.string.share_title));
                        awaitingShareSince = System.currentTimeMillis();
                        awaitingShareShown = true;
                        startActivity(chooser);
                    } catch (Throwable t) {
                        awaitingShareShown = false;
                        Log.w(TAG, "调起图片分享失败", t);
                        toast("分享失败：" + t.getMessage());
                    }
                }
            });
        } catch (final Throwable t) {
            Log.w(TAG, "shareImage 失败", t);
            notifyPage("window.__onShareFail && window.__onShareFail('" + jsStr(t.getMessage()) + "')");
            mainHandler.post(new Runnable() { @Override public void run() { toast("生成分享图片失败：" + t.getMessage()); } });
        }
    }

    /** 分享多张图片：srcsJson 是 data: URI 的 JSON 数组，最多取 8 张。 */
    private void doShareImages(String srcsJson, String baseName) {
        long start = System.currentTimeMillis();
        String json = srcsJson == null ? "[]" : srcsJson;
        try {
            JSONArray arr = new JSONArray(json);
            // Only the first 8 entries are considered. An empty array, or a null input parsed as
            // [], fails before any folder is created.
            int count = Math.min(arr.length(), 8);
            if (count <= 0) throw new Exception("没有要分享的图片");
            File root = new File(getCacheDir(), "shared");
            if (!root.exists() && !root.mkdirs()) throw new Exception("无法创建缓存目录");
            String batch = String.valueOf(System.currentTimeMillis());
            File dir = new File(root, batch);
            if (!dir.exists() && !dir.mkdirs()) throw new Exception("无法创建缓存目录");
            cleanupShareCache(root, batch);

            String clean = sanitizeFileName(baseName);
            String stem = (clean.length() == 0 ? "课堂反馈" : clean).replaceAll("\\.[A-Za-z0-9]{1,5}$", "");
            final ArrayList<Uri> uris = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                String item = arr.optString(i, "");
                // Entries are skipped silently when they are not data: URIs, lack a comma, or
                // decode to under 1024 bytes. Only the final list must hold at least one file.
                if (!item.startsWith("data:")) continue;
                int comma = item.indexOf(',');
                if (comma < 0) continue;
                byte[] bytes = Base64.decode(item.substring(comma + 1), Base64.DEFAULT);
                if (bytes == null || bytes.length < 1024) continue;
                // File numbers follow the array position, not the count written. With three
                // entries where the first is skipped, the files are stem-2.jpg and stem-3.jpg. A
                // single entry gets plain stem.jpg, and every file is labelled .jpg.
                String fileName = count == 1 ? stem + ".jpg" : stem + "-" + (i + 1) + ".jpg";
                File part = new File(dir, fileName + ".part");
                File target = new File(dir, fileName);
                FileOutputStream out = new FileOutputStream(part);
                try {
                    out.write(bytes);
                    out.flush();
                } finally {
                    closeQuietly(out);
                }
                if (!part.renameTo(target)) throw new Exception("生成分享文件失败");
                uris.add(FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", target));
            }
            if (uris.isEmpty()) throw new Exception("图片都写失败了");
            Log.i(TAG, "shareImages 耗时 " + (System.currentTimeMillis() - start) + "ms 共 " + uris.size() + " 张 " + stem);

            // The subject names the file for one image, or gives the stem followed by the image
            // count for several.
            final String shownName = uris.size() == 1 ? stem + ".jpg" : stem + " 等 " + uris.size() + " 张";
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // One URI uses ACTION_SEND with a single stream; several use
                        // ACTION_SEND_MULTIPLE with a parcelable list. All are typed image/jpeg.
                        Intent send = new Intent(uris.size() == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE);
                        send.setType("image/jpeg");
                        if (uris.size() == 1) {
                            send.putExtra(Intent.EXTRA_STREAM, uris.get(0));
                        } else {
                            send.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                        }
                        send.putExtra(Intent.EXTRA_SUBJECT, shownName);
                        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        Intent chooser = Intent.createChooser(send, getString(R.string.share_title));
                        awaitingShareSince = System.currentTimeMillis();
                        awaitingShareShown = true;
                        startActivity(chooser);
                    } catch (Throwable t) {
                        awaitingShareShown = false;
                        Log.w(TAG, "调起图片分享失败", t);
                        toast("分享失败：" + t.getMessage());
                    }
                }
            });
        } catch (final Throwable t) {
            Log.w(TAG, "shareImages 失败", t);
            notifyPage("window.__onShareFail && window.__onShareFail('" + jsStr(t.getMessage()) + "')");
            mainHandler.post(new Runnable() { @Override public void run() { toast("生成分享图片失败：" + t.getMessage()); } });
        }
    }

    /** 在主线程向网页执行一段 JS。 */
    private void notifyPage(final String script) {
        // evaluateJavascript is called on the UI thread, as WebView requires, and posting lets
        // background threads use this method. After onDestroy webView is null and the script is
        // dropped; exceptions are swallowed and the script's result is discarded.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (webView != null) webView.evaluateJavascript(script, null);
                } catch (Throwable ignore) {}
            }
        });
    }

    // ---------- 应用内更新 ----------

    /** 下载新版 APK 后调起系统安装器；失败则打开下载页。 */
    private void doInstallApk(String url, String name) {
        try {
            File dir = new File(getCacheDir(), "apk");
            if (!dir.exists() && !dir.mkdirs()) throw new Exception("无法创建缓存目录");
            // Every old file in cache/apk is deleted before the download, so leftovers from
            // earlier updates do not accumulate.
            File[] old = dir.listFiles();
            if (old != null) {
                for (File f : old) {
                    try { f.delete(); } catch (Throwable ignore) {}
                }
            }
            String fileName = sanitizeFileName(name);
            if (fileName.length() == 0) fileName = "duoduo-teacher.apk";
            // Example: a name of v2 becomes v2.apk; an empty name gets a default.
            if (!fileName.toLowerCase().endsWith(".apk")) fileName = fileName + ".apk";
            File apk = new File(dir, fileName);
            File part = new File(dir, fileName + ".part");
            downloadFile(absoluteUrl(url), part);
            if (!part.renameTo(apk)) throw new Exception("安装包改名失败");
            // A package under 1024 bytes is treated as broken. Any failure here, or later in
            // starting the installer, shows a toast and opens the download page in an outside app
            // instead.
            if (!apk.exists() || apk.length() < 1024) throw new Exception("安装包大小异常");
            final Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", apk);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // ACTION_VIEW with the package-archive type hands the FileProvider URI to
                        // the system installer.
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setDataAndType(uri, "application/vnd.android.package-archive");
                        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(i);
                    } catch (Throwable t) {
                        Log.w(TAG, "调起安装器失败", t);
                        toast(getString(R.string.update_failed));
                        openDownloadPage();
                    }
                }
            });
        } catch (Throwable t) {
            Log.w(TAG, "installApk 失败", t);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    toast(getString(R.string.update_failed));
                    openDownloadPage();
                }
            });
        }
    }

    private void openDownloadPage() {
        try {
            // Opens SITE_ORIGIN plus /download outside the app. A failure is only logged.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(SITE_ORIGIN + "/download")));
        } catch (Throwable t) {
            Log.w(TAG, "打开下载页失败", t);
        }
    }

    // ---------- 下载 / 文件工具 ----------

    /** 相对地址补全为站点下的完整地址，"//" 开头补 https:。 */
    private String absoluteUrl(String url) throws Exception {
        if (url == null || url.trim().isEmpty()) throw new Exception("下载地址为空");
        String u = url.trim();
        if (u.startsWith("http://") || u.startsWith("https://")) return u;
        if (u.startsWith("//")) return "https:" + u;
        if (!u.startsWith("/")) u = "/" + u;
        return SITE_ORIGIN + u;
    }

    /** 是否为本站（与 SITE_ORIGIN 同协议、同主机、同端口）的地址。 */
    private boolean isSiteUrl(Uri uri) {
        if (uri == null) return false;
        Uri site = Uri.parse(SITE_ORIGIN);
        String host = uri.getHost();
        // Scheme and host compare case-insensitively, and ports must match exactly. Uri.getPort
        // returns -1 when no port is written, so an address with an explicit :443 does not match a
        // port-less origin.
        return site.getScheme() != null && site.getScheme().equalsIgnoreCase(uri.getScheme())
                && host != null && host.equalsIgnoreCase(site.getHost())
                && uri.getPort() == site.getPort();
    }

    private String sanitizeFileName(String name) {
        if (name == null) return "";
        // Backslash, slash, colon, *, ?, double quote, angle brackets, pipe, CR, LF and tab become
        // underscores, then the result is trimmed; null yields an empty string. Example: a/b:c.pdf
        // becomes a_b_c.pdf.
        return name.replaceAll("[\\\\/:*?\"<>|\\r\\n\\t]", "_").trim();
    }

    /** 删掉分享缓存里除当前批次外的所有文件 / 目录。 */
    private void cleanupShareCache(File root, String keep) {
        File[] files = root.listFiles();
        if (files == null) return;
        for (File f : files) {
            // The current batch folder is skipped by name. Other folders have their files deleted
            // first because File.delete fails on a non-empty directory. Only one level is cleared,
            // which matches the share methods writing plain files into each batch.
            if (f == null || keep.equals(f.getName())) continue;
            if (f.isDirectory()) {
                File[] children = f.listFiles();
                if (children != null) {
                    for (File c : children) c.delete();
                }
            }
            f.delete();
        }
    }

    private void downloadFile(String url, File dest) throws Exception {
        HttpURLConnection conn = null;
        InputStream in = null;
        FileOutputStream out = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            // The connect timeout is 15 s and the read timeout 60 s. Any final status other than
            // 200, including 206 or 304, throws before the body is read.
            conn.setReadTimeout(60000);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("User-Agent", "DuoduoTeacher");
            int code = conn.getResponseCode();
            if (code != 200) throw new Exception("服务器返回 HTTP " + code);
            // getContentLength is -1 when the server sends no length, which disables the
            // completeness check below.
            long expected = conn.getContentLength();
            in = conn.getInputStream();
            out = new FileOutputStream(dest);
            byte[] buf = new byte[128 * 1024];
            int idle = 0;
            long total = 0;
            int n;
            while ((n = in.read(buf)) != -1) {
                // Zero-byte reads do not count as progress; after more than 2000 in a row the
                // download is abandoned. Any real data resets the counter.
                if (n == 0) {
                    if (++idle > 2000) throw new Exception("下载中断（长时间无数据）");
                    continue;
                }
                out.write(buf, 0, n);
                total += n;
                idle = 0;
            }
            out.flush();
            if (total == 0) throw new Exception("下载到的文件为空");
            // Example: a Content-Length of 5000 with 4096 bytes received throws incomplete
            // (4096/5000). The partial file stays at dest, but the exception keeps callers from
            // renaming it.
            if (expected > 0 && total != expected) throw new Exception("下载不完整（" + total + "/" + expected + " 字节）");
        } finally {
            closeQuietly(in);
            closeQuietly(out);
            // disconnect runs after both streams are closed, whether the download succeeded or
            // threw.
            if (conn != null) conn.disconnect();
        }
    }

    // ---------- 保存到相册 ----------

    private boolean hasWritePermission() {
        // doSaveImage checks this only below Android 10.
        try { return checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED; } catch (Throwable t) { return false; }
    }

    /** 把 base64 data: URI 写进文件，返回其 MIME 类型。 */
    private String writeDataUriToFile(String data, File dest) throws Exception {
        int comma = data.indexOf(',');
        if (comma < 0) throw new Exception("图片数据格式不对");
        // Example: data:image/png;base64,... gives header image/png;base64 and type image/png. Any
        // header without png is treated as image/jpeg. Non-base64 headers and decoded data under
        // 1024 bytes throw.
        String header = data.substring(5, comma).toLowerCase();
        if (!header.contains("base64")) throw new Exception("暂不支持非 base64 的图片数据");
        String mime = header.contains("png") ? "image/png" : "image/jpeg";
        byte[] bytes = Base64.decode(data.substring(comma + 1), Base64.DEFAULT);
        if (bytes == null || bytes.length < 1024) throw new Exception("图片数据太小，可能是空白图");
        FileOutputStream out = new FileOutputStream(dest);
        try {
            out.write(bytes);
            out.flush();
        } finally {
            closeQuietly(out);
        }
        return mime;
    }

    private void doSaveImage(final String src, String name) {
        File dir = new File(getCacheDir(), "saveimg");
        File part = null;
        try {
            // Every save goes through a .part file in cache/saveimg. The finally block deletes it
            // once the gallery copy is made or the save fails.
            if (!dir.exists() && !dir.mkdirs()) throw new Exception("无法创建缓存目录");
            String fileName = sanitizeFileName(name);
            if (fileName.length() == 0) fileName = "作业照片.jpg";
            String lower = fileName.toLowerCase();
            // Names that do not end in .jpg, .jpeg or .png (any case) get .jpg appended: scan
            // becomes scan.jpg, while scan.PNG stays as it is.
            if (!lower.endsWith(".jpg") && !lower.endsWith(".jpeg") && !lower.endsWith(".png")) fileName = fileName + ".jpg";
            part = new File(dir, fileName + ".part");

            // Android 10 以下写相册需要存储权限，先申请，授权后在结果回调里重来
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && !hasWritePermission()) {
                // The pending fields are set on the UI thread just before requestPermissions. The
                // REQ_PERM_WRITE branch later re-runs the save with this already-sanitized name,
                // which passes through the naming rules unchanged.
                final String pendingName = fileName;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        pendingSaveUrl = src;
                        pendingSaveName = pendingName;
                        try {
                            requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, REQ_PERM_WRITE);
                        } catch (Throwable t) {
                            Log.w(TAG, "申请存储权限失败", t);
                            notifyPage("window.__onImageSaved && window.__onImageSaved(false,'无法申请存储权限','')");
                        }
                    }
                });
                // Returning here still runs the finally block, which deletes a .part that was
                // never written.
                return;
            }

            String data = src == null ? "" : src.trim();
            String dataMime = null;
            if (data.startsWith("data:")) {
                // A data: URI is decoded locally and supplies its own type. Anything else is
                // resolved with absoluteUrl and downloaded.
                dataMime = writeDataUriToFile(data, part);
            } else {
                downloadFile(absoluteUrl(data), part);
            }
            long size = part.length();
            // For data URIs the display name's extension is forced to match the decoded type:
            // photo.jpg with PNG data becomes photo.png. For downloads the type follows the name's
            // extension.
            String mime = dataMime != null ? dataMime : (fileName.toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg");
            String displayName = dataMime != null
                    ? fileName.replaceAll("\\.[A-Za-z0-9]{1,5}$", "") + (dataMime.equals("image/png") ? ".png" : ".jpg")
                    : fileName;
            String saved = insertToGallery(part, displayName, mime);
            Log.i(TAG, "saveImage 成功 " + size + " 字节 → 相册「" + GALLERY_ALBUM + "」/" + saved);
            // Success reports the gallery file name and album name to __onImageSaved. Failure
            // reports false with the error text and an empty album.
            notifyPage("window.__onImageSaved && window.__onImageSaved(true,'" + jsStr(saved) + "','" + jsStr(GALLERY_ALBUM) + "')");
        } catch (Throwable t) {
            String msg = t.getMessage() == null ? "保存失败" : t.getMessage();
            Log.w(TAG, "saveImage 失败: " + msg, t);
            notifyPage("window.__onImageSaved && window.__onImageSaved(false,'" + jsStr(msg) + "','')");
        } finally {
            if (part != null) part.delete();
        }
    }

    /** 写入系统相册（Pictures/多多教学助手），返回相册里的实际文件名。 */
    private String insertToGallery(File src, String displayName, String mime) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        // On Android 10 and later the row goes under Pictures/<album> and is marked pending while
        // bytes are copied; the flag is cleared after the copy. Older versions write without a
        // relative path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + GALLERY_ALBUM);
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        }
        // A null URI from insert means the media provider refused the row, and nothing was
        // created.
        Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) throw new Exception("系统相册拒绝写入");
        InputStream in = null;
        OutputStream out = null;
        try {
            out = getContentResolver().openOutputStream(uri);
            if (out == null) throw new Exception("无法写入相册文件");
            in = new FileInputStream(src);
            byte[] buf = new byte[128 * 1024];
            int n;
            while ((n = in.read(buf)) != -1) {
                if (n > 0) out.write(buf, 0, n);
            }
            out.flush();
        } catch (Exception e) {
            // If writing fails, the inserted row is deleted so no empty gallery entry remains, and
            // the original exception is rethrown.
            try { getContentResolver().delete(uri, null, null); } catch (Throwable ignore) {}
            throw e;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues done = new ContentValues();
            done.put(MediaStore.MediaColumns.IS_PENDING, 0);
            try { getContentResolver().update(uri, done, null, null); } catch (Throwable ignore) {}
        }
        // Returns the name the media provider reports for the new row, with the requested name as
        // the fallback.
        return queryDisplayName(uri, displayName);
    }

    private String queryDisplayName(Uri uri, String fallback) {
        Cursor c = null;
        try {
            c = getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null);
            // Reads column 0, the only one requested. An empty cursor or any error gives the
            // fallback.
            if (c != null && c.moveToFirst()) return c.getString(0);
            return fallback;
        } catch (Throwable t) {
            return fallback;
        } finally {
            if (c != null) {
                try { c.close(); } catch (Throwable ignore) {}
            }
        }
    }

    private void closeQuietly(Closeable c) {
        if (c == null) return;
        // Close errors are swallowed so that cleanup in finally blocks cannot replace the real
        // exception.
        try { c.close(); } catch (Throwable ignore) {}
    }

    // ---------- 通知跳转 / 录音 ----------

    private void tryOpenSchedInPage() {
        int sid = pendingOpenSched;
        // Does nothing until the page has loaded and a positive id is parked. The id is cleared
        // before notifying, so the page is told once. onPageFinished calls this again, so an id
        // parked too early is sent later.
        if (sid <= 0 || webView == null || !pageReady) return;
        pendingOpenSched = 0;
        notifyPage("window.__openSchedFromNotify && window.__openSchedFromNotify(" + sid + ")");
    }

    /** 录音启动成功（ok=true）时记下该课已录音。 */
    private void markRecordedIfStarted(int sid, String resultJson) {
        try {
            // markRecorded runs only when ok is true in the JSON; null or unparseable input is
            // ignored. need_permission replies never reach here, because startRecording2 returns
            // before calling this.
            if (new JSONObject(resultJson == null ? "" : resultJson).optBoolean("ok", false)) {
                CourseReminder.markRecorded(this, sid);
            }
        } catch (Throwable ignore) {}
    }

    // ---------- 外部文件（收件箱） ----------

    private void handleExternalIntent(Intent intent) {
        if (intent == null) return;
        int sid = intent.getIntExtra("open_sched", 0);
        if (sid > 0) {
            // The extra is removed once read, so later handling of the same Intent object does not
            // open the course again.
            intent.removeExtra("open_sched");
            pendingOpenSched = sid;
            tryOpenSchedInPage();
        }
        String action = intent.getAction();
        Uri data = null;
        // ACTION_VIEW uses the intent data. ACTION_SEND prefers EXTRA_STREAM and falls back to the
        // data URI. Other actions bring no file, and any MIME type is accepted.
        if (Intent.ACTION_VIEW.equals(action)) {
            data = intent.getData();
        } else if (Intent.ACTION_SEND.equals(action)) {
            Parcelable p = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (p instanceof Uri) data = (Uri) p;
            if (data == null) data = intent.getData();
        }
        if (data == null) return;
        final String type = intent.getType();
        Log.i(TAG, "外部 Intent 带来文件: " + data + " type=" + type);
        final Uri uri = data;
        // Copying reads from another app's content provider and may be slow, so it runs on
        // executor. Errors send null to the page and show a toast.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    receiveExternalFile(uri, type);
                } catch (Throwable t) {
                    Log.w(TAG, "接收外部文件失败", t);
                    notifyPage("window.__onExternalFile && window.__onExternalFile(null)");
                    mainHandler.post(new Runnable() { @Override public void run() { toast(getString(R.string.recv_failed)); } });
                }
            }
        });
    }

    /** 把外部文件拷进收件箱，记下 JSON 并通知网页。 */
    private void receiveExternalFile(Uri uri, String mime) throws Exception {
        // The inbox is emptied first, so it holds at most the file being received now, and earlier
        // tokens stop resolving.
        cleanupInbox();
        String name = queryDisplayName(uri);
        if (name == null || name.trim().isEmpty()) name = "收到的文件";
        String ext = extOf(name);
        // A token is in, the current milliseconds, an underscore, a random number from 0 to 9999,
        // and the lowercased extension if any; a name ending .PDF yields a token ending .pdf.
        // Tokens use only letters, digits, underscore and dot, so inboxFile's pattern accepts
        // them.
        String token = "in" + System.currentTimeMillis() + "_" + (int) (Math.random() * 10000.0) + (ext.isEmpty() ? "" : "." + ext);
        File dest = new File(inboxDir(), token);
        InputStream in = null;
        FileOutputStream out = null;
        long total = 0;
        try {
            in = getContentResolver().openInputStream(uri);
            if (in == null) throw new Exception("无法读取该文件（对方未授权或文件已被删除）");
            out = new FileOutputStream(dest);
            byte[] buf = new byte[128 * 1024];
            int n;
            while ((n = in.read(buf)) != -1) {
                if (n == 0) continue;
                total += n;
                // The total is checked before each write. Once it passes 104,857,600 bytes, the
                // copy stops with an exception.
                if (total > INBOX_MAX_BYTES) throw new Exception("文件超过 100MB");
                out.write(buf, 0, n);
            }
            out.flush();
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
        // An empty copy is deleted and reported as a failure.
        if (total == 0) {
            dest.delete();
            throw new Exception("读到的文件是空的");
        }
        if (mime == null || mime.trim().isEmpty() || "*/*".equals(mime)) mime = guessMime(name);
        Log.i(TAG, "收到外部文件 " + name + " " + total + " 字节 mime=" + mime + " → 收件箱/" + token);
        // The JSON is built by hand with jsonEsc, and size is a bare number. It stays in
        // pendingInboxJson until clearInbox removes it, so onPageFinished and takePendingFile can
        // hand it out again.
        pendingInboxJson = "{\"token\":\"" + jsonEsc(token) + "\",\"name\":\"" + jsonEsc(name) + "\",\"size\":" + total
                + ",\"mime\":\"" + jsonEsc(mime) + "\"}";
        // Sent right away for a page that is already loaded. If the page is still loading,
        // onPageFinished resends it.
        notifyExternalFile();
        final String shown = name;
        mainHandler.post(new Runnable() { @Override public void run() { toast(getString(R.string.recv_ready, shown)); } });
    }

    private void notifyExternalFile() {
        String json = pendingInboxJson;
        if (json == null) return;
        // The JSON is inserted as a JS object literal, not a string, so the page receives an
        // object.
        notifyPage("window.__onExternalFile && window.__onExternalFile(" + json + ")");
    }

    private File inboxDir() {
        File dir = new File(getCacheDir(), "inbox");
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    /** 按 token 找收件箱文件；token 只允许字母数字和 _ . -，防止带路径。 */
    private File inboxFile(String token) {
        // The pattern allows only letters, digits, underscore, dot and hyphen, so a token
        // containing a slash is refused. A non-matching token or a missing file gives null.
        if (token == null || !token.matches("[A-Za-z0-9_.\\-]+")) return null;
        File f = new File(inboxDir(), token);
        return f.exists() ? f : null;
    }

    private void cleanupInbox() {
        File[] files = inboxDir().listFiles();
        if (files == null) return;
        // Only top-level entries are deleted, matching the flat files that receiveExternalFile
        // writes.
        for (File f : files) {
            if (f != null) f.delete();
        }
    }

    /** 查询 content URI 的显示名，查不到时退回路径末段。 */
    private String queryDisplayName(Uri uri) {
        if (uri == null) return null;
        Cursor c = null;
        try {
            // All columns are queried and DISPLAY_NAME is looked up by name. A missing column, a
            // blank value or a query failure falls back to the URI's last path segment, which can
            // itself be null.
            c = getContentResolver().query(uri, null, null, null, null);
            if (c != null && c.moveToFirst()) {
                int idx = c.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                if (idx >= 0) {
                    String n = c.getString(idx);
                    if (n != null && !n.trim().isEmpty()) return n.trim();
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "查询文件名失败，回退用路径末段", t);
        } finally {
            // Cursor is Closeable, so closeQuietly handles it as well.
            closeQuietly(c);
        }
        return uri.getLastPathSegment();
    }

    /** 文件扩展名（小写，最多 8 位字母数字），没有则返回空串。 */
    private String extOf(String name) {
        if (name == null) return "";
        int dot = name.lastIndexOf('.');
        // Example: report.PDF gives pdf. .bashrc gives an empty string because the dot is first,
        // and a. gives one because nothing follows the dot. An extension longer than 8 characters
        // or with other symbols also gives an empty string.
        if (dot > 0 && dot < name.length() - 1) {
            String ext = name.substring(dot + 1).toLowerCase();
            if (ext.length() <= 8 && ext.matches("[a-z0-9]+")) return ext;
        }
        return "";
    }

    /**
     * Only the listed extensions are mapped; everything else is application/octet-stream. Both the
     * inbox JSON and the intercepted inbox responses use this.
     */
    private String guessMime(String name) {
        String ext = extOf(name);
        if ("pdf".equals(ext)) return "application/pdf";
        if ("png".equals(ext)) return "image/png";
        if ("jpg".equals(ext) || "jpeg".equals(ext)) return "image/jpeg";
        if ("webp".equals(ext)) return "image/webp";
        if ("doc".equals(ext)) return "application/msword";
        if ("docx".equals(ext)) return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
        return "application/octet-stream";
    }

    /** JSON 字符串转义：引号、反斜杠转义，控制字符换成空格。 */
    private String jsonEsc(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '"') {
                sb.append("\\\"");
            } else if (ch == '\\') {
                sb.append("\\\\");
            } else if (ch < ' ') {
                // Every control character below space, newline and tab included, becomes a plain
                // space rather than an escape, so the output is always one line. Example: a"b
                // becomes a\"b.
                sb.append(' ');
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back presses are handled in order: page-level layers first, then WebView history,
            // then a two-press exit. With a depth above 1, the page gets __onBack and closes a
            // layer itself.
            if (webBackDepth > 1) {
                notifyPage("window.__onBack && window.__onBack()");
                return true;
            }

            if (webView != null && webView.canGoBack()) {
                webView.goBack();
                return true;
            }

            long now = System.currentTimeMillis();
            // Example: a first press at t shows a toast and records t. A second press before
            // t+2000 ms finishes the activity, while a later press restarts the window.
            if (now - lastBackPressed < 2000) {
                finish();
                return true;
            }
            lastBackPressed = now;
            toast(getString(R.string.press_again_exit));
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void toast(String msg) {
        // Toast failures are ignored, so callers on any path need no guard.
        try { Toast.makeText(this, msg, Toast.LENGTH_SHORT).show(); } catch (Throwable ignore) {}
    }

    // ---------- 内部类：WebView 客户端 ----------

    private class AppWebViewClient extends WebViewClient {

        /**
         * Returning false keeps same-site http or https navigations inside the WebView. Everything
         * else, including other sites, mailto: and tel:, goes to an ACTION_VIEW intent, and the
         * WebView does not load it.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
            // 本站的 http/https 地址留在 WebView 内
            if (scheme.startsWith("http") && isSiteUrl(uri)) {
                // A navigation back to the site re-arms the offline page for a later error.
                offlineShown = false;
                return false;
            }
            // 站外网页和其他协议（mailto:/tel: 等）交给系统处理
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (Throwable t) {
                toast("无法处理该链接");
            }
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (progress != null) progress.setVisibility(View.GONE);
            // pageReady is set after each finished load. Parked inbox JSON and course ids are
            // delivered here, covering data that arrived before the page could take it.
            pageReady = true;
            // 页面就绪后补发暂存的外部文件和通知跳转
            if (pendingInboxJson != null) notifyExternalFile();
            tryOpenSchedInPage();
        }

        /** 拦截 /__inbox/<token> 请求，直接返回收件箱里的文件。 */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // WebView calls this on a background thread. Only paths starting with /__inbox/ are
            // handled, on any host; returning null lets every other request load normally.
            try {
                Uri uri = request.getUrl();
                String path = uri == null ? null : uri.getPath();
                if (path == null || !path.startsWith(INBOX_PREFIX)) return null;
                String token = path.substring(INBOX_PREFIX.length());
                File f = inboxFile(token);
                if (f == null) {
                    Log.w(TAG, "收件箱里找不到 " + token);
                    // An unknown token gets a small text/plain body rather than a network error.
                    return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream("inbox file not found".getBytes("UTF-8")));
                }
                Log.i(TAG, "把收件箱文件喂给网页 " + token + " " + f.length() + " 字节");
                // The type is guessed from the token's extension and the encoding is left null.
                // no-store keeps the WebView from caching a file that the inbox will later delete.
                WebResourceResponse resp = new WebResourceResponse(guessMime(f.getName()), null, new FileInputStream(f));
                Map<String, String> headers = new HashMap<>();
                headers.put("Cache-Control", "no-store");
                resp.setResponseHeaders(headers);
                return resp;
            } catch (Throwable t) {
                Log.w(TAG, "shouldInterceptRequest 处理失败", t);
                return null;
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // 只对主页面错误展示离线页
            if (request.isForMainFrame()) {
                // Subresource errors are ignored. A main-frame error replaces the page with the
                // offline page, passing the error description when one is available.
                CharSequence desc = null;
                try { desc = error.getDescription(); } catch (Throwable ignore) {}
                showOffline(desc == null ? "" : desc.toString());
            }
        }
    }

    /**
     * Handles load progress, JS dialogs, file inputs, page camera requests and console logging.
     */
    private class AppWebChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (progress == null) return;
            progress.setProgress(newProgress);
            // The bar shows while progress is below 100 and hides at 100.
            progress.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
        }

        // 用原生对话框实现网页的 alert / confirm / prompt
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // Returning true tells the WebView that the app answers through result; OK confirms
            // and a back-cancel cancels. If building the dialog throws, returning false hands the
            // alert to the WebView's default handling.
            try {
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle(R.string.js_dialog_title)
                        .setMessage(message)
                        .setPositiveButton(R.string.js_ok, (d, w) -> result.confirm())
                        .setOnCancelListener(d -> result.cancel())
                        .show();
                return true;
            } catch (Throwable t) {
                Log.w(TAG, "onJsAlert 失败，退回默认实现", t);
                return false;
            }
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            try {
                // Cancel and back both resolve to false on the page, and OK resolves to true.
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle(R.string.js_dialog_title)
                        .setMessage(message)
                        .setPositiveButton(R.string.js_ok, (d, w) -> result.confirm())
                        .setNegativeButton(R.string.js_cancel, (d, w) -> result.cancel())
                        .setOnCancelListener(d -> result.cancel())
                        .show();
                return true;
            } catch (Throwable t) {
                Log.w(TAG, "onJsConfirm 失败，退回默认实现", t);
                return false;
            }
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            try {
                // The field starts with the page's default text, with the cursor at the end. The
                // padding of 20 dp across and 10 dp vertically is converted with the display
                // density; at density 2 that is 40 and 20 px.
                final EditText input = new EditText(MainActivity.this);
                input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                input.setText(defaultValue == null ? "" : defaultValue);
                input.setSelection(input.getText().length());
                int pad = (int) (getResources().getDisplayMetrics().density * 20.0F);
                input.setPadding(pad, pad / 2, pad, pad / 2);
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle(R.string.js_dialog_title)
                        .setMessage(message)
                        .setView(input)
                        .setPositiveButton(R.string.js_ok, (d, w) -> result.confirm(input.getText().toString()))
                        .setNegativeButton(R.string.js_cancel, (d, w) -> result.cancel())
                        .setOnCancelListener(d -> result.cancel())
                        .show();
                return true;
            } catch (Throwable t) {
                Log.w(TAG, "onJsPrompt 失败，退回默认实现", t);
                return false;
            }
        }

        // <input type=file>：要求拍照则直接调相机，否则打开相册；打不开时弹「拍照 / 相册」选择
        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> cb, FileChooserParams params) {
            // 先取消上一次未回传的通道
            if (filePathCallback != null) {
                // A previous callback that was never answered is cancelled with null before the
                // new one is stored, so no file input is left waiting.
                try { filePathCallback.onReceiveValue(null); } catch (Throwable ignore) {}
                filePathCallback = null;
            }
            filePathCallback = cb;

            boolean capture = false;
            boolean multiple = false;
            try {
                // Reading the parameters is guarded; if it throws, both flags stay false and the
                // gallery path runs. multiple is true only for MODE_OPEN_MULTIPLE.
                capture = params.isCaptureEnabled();
                multiple = (params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
            } catch (Throwable ignore) {}

            // Capture inputs go straight to the camera and others to the gallery. If either cannot
            // launch, the two-choice dialog is the fallback. Returning true means the app owns the
            // callback.
            if (capture) {
                if (!launchCamera()) {
                    showPickDialog(multiple);
                }
            } else if (!launchGallery(multiple)) {
                showPickDialog(multiple);
            }
            return true;
        }

        // 网页 getUserMedia 的权限请求
        @Override
        public void onPermissionRequest(final PermissionRequest request) {
            // Handled on the UI thread. A request without video capture is granted as asked. Video
            // needs the Android camera permission; when it is missing, the request is parked in
            // pendingWebPerm until the REQ_PERM_CAMERA result grants or denies it.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!wantsVideo(request)) {
                            // 非视频权限：直接放行
                            request.grant(request.getResources());
                            return;
                        }
                        if (hasCameraPermission()) {
                            Log.i(TAG, "网页请求页内相机，已授权 → grant");
                            request.grant(request.getResources());
                        } else {
                            // 挂起请求，先申请相机运行时权限；结果回调里再 grant / deny
                            Log.i(TAG, "网页请求页内相机，尚未授权 → 先申请运行时权限");
                            pendingWebPerm = request;
                            requestCameraPermission();
                        }
                    } catch (Throwable t) {
                        Log.w(TAG, "onPermissionRequest 处理失败", t);
                    }
                }
            });
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage cm) {
            // Each console line is logged with its line number. Returning true suppresses the
            // WebView's own console logging.
            Log.i(TAG, "网页控制台 " + cm.message() + " @" + cm.lineNumber());
            return true;
        }
    }

    /** 网页触发下载时交给系统打开链接；blob: / data: 不支持。 */
    private class AppDownloadListener implements DownloadListener {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                    String mimetype, long contentLength) {
            if (url == null) return;
            // blob: and data: URLs exist only inside the page, so no outside app could open them;
            // the user is pointed to the desktop instead. Other URLs go to an outside ACTION_VIEW
            // handler.
            if (url.startsWith("blob:") || url.startsWith("data:")) {
                toast("该文件请用电脑端下载");
                return;
            }
            try {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            } catch (Throwable t) {
                toast("无法下载该文件");
            }
        }
    }

    // ---------- NativeBridge（JS 可见，window.AndroidApp）----------

    @SuppressWarnings("unused")
    public class NativeBridge {
        /** 页面端判断是否运行在 APP 内。 */
        @JavascriptInterface
        public String platform() { return "android-app"; }

        /** APP 版本名。 */
        @JavascriptInterface
        public String appVersion() {
            // Returns the version name, or unknown if the lookup fails.
            try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
            catch (Throwable t) { return "unknown"; }
        }

        /** APP 版本号（versionCode）。 */
        @JavascriptInterface
        public int versionCode() {
            try {
                PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
                // From Android P the long version code is read and cast to int; older releases use
                // the int field. Failures give 0.
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? (int) pi.getLongVersionCode() : pi.versionCode;
            } catch (Throwable t) { return 0; }
        }

        /** 下载新版 APK 并调起系统安装器。 */
        @JavascriptInterface
        public void installApk(final String url, final String name) {
            // Bridge methods run on a WebView thread. This one queues the work on executor and
            // returns at once, without sending a result to the page on success.
            executor.execute(new Runnable() { @Override public void run() { doInstallApk(url, name); } });
        }

        /** 下载 PDF 并调起系统分享。 */
        @JavascriptInterface
        public void sharePdf(final String url, final String name) {
            // Returns immediately. Completion is signalled by the chooser opening (__onShareShown)
            // or by __onShareFail.
            executor.execute(new Runnable() { @Override public void run() { doSharePdf(url, name); } });
        }

        /** 分享单张图片（data: URI 或图片地址）。 */
        @JavascriptInterface
        public void shareImage(final String src, final String name) {
            // Reports the same way as sharePdf, on the same executor.
            executor.execute(new Runnable() { @Override public void run() { doShareImage(src, name); } });
        }

        /** 分享多张图片（data: URI 的 JSON 数组）。 */
        @JavascriptInterface
        public void shareImages(final String srcsJson, final String baseName) {
            // srcsJson is parsed on the executor, so malformed JSON comes back as __onShareFail.
            executor.execute(new Runnable() { @Override public void run() { doShareImages(srcsJson, baseName); } });
        }

        /** 保存图片到系统相册。 */
        @JavascriptInterface
        public void saveImage(final String url, final String name) {
            // The result arrives through __onImageSaved. Below Android 10 a permission prompt may
            // come first.
            executor.execute(new Runnable() { @Override public void run() { doSaveImage(url, name); } });
        }

        /** 提前把 PDF 下载到本地缓存，之后分享时直接使用。 */
        @JavascriptInterface
        public void prefetchPdf(final String url, final String name) {
            // Runs on the separate prefetch thread, so prefetches queue behind each other but not
            // behind shares. The result arrives through __onPrefetch.
            prefetchExecutor.execute(new Runnable() { @Override public void run() { doPrefetchPdf(url, name); } });
        }

        /** 原生 toast。 */
        @JavascriptInterface
        public void toast(final String msg) {
            // Toasts need the UI thread, so the call is posted. MainActivity.this is needed
            // because this class has its own toast method.
            mainHandler.post(new Runnable() { @Override public void run() { MainActivity.this.toast(msg); } });
        }

        /** 打开本 APP 的系统设置页。 */
        @JavascriptInterface
        public void openAppSettings() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    MainActivity.this.openAppSettings();
                }
            });
        }

        /** 取暂存的外部文件 JSON，没有则返回空串。 */
        @JavascriptInterface
        public String takePendingFile() {
            // The pull form of __onExternalFile: it returns the last received file's JSON until
            // clearInbox clears it, so a freshly loaded page can ask for it.
            String json = pendingInboxJson;
            return json == null ? "" : json;
        }

        /** 打开系统文档选择器选取 PDF。 */
        @JavascriptInterface
        public void pickDocument() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // If no picker can be started, the user sees a toast and the page gets null so
                    // it stops waiting.
                    if (!launchDocumentPicker()) {
                        NativeBridge.this.toast(getString(R.string.pick_document_failed));
                        notifyPage("window.__onExternalFile && window.__onExternalFile(null)");
                    }
                }
            });
        }

        /** 网页告知当前返回层级（最小为 1）。 */
        @JavascriptInterface
        public void setBackDepth(int depth) {
            // Values below 1 are clamped to 1. onKeyDown hands back presses to the page only when
            // the depth is above 1.
            webBackDepth = depth < 1 ? 1 : depth;
        }

        /** 删除收件箱里的文件；若正是暂存的那份，一并清掉暂存 JSON。 */
        @JavascriptInterface
        public void clearInbox(final String token) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        File f = inboxFile(token);
                        if (f != null && f.delete()) Log.i(TAG, "收件箱已清理 " + token);
                        String json = pendingInboxJson;
                        // The token is matched as a quoted JSON value, so only JSON naming this
                        // exact token is dropped. Deleting the file and clearing the JSON are
                        // independent, so the JSON is cleared even if the file was already gone.
                        if (json != null && token != null && json.contains("\"" + token + "\"")) pendingInboxJson = null;
                    } catch (Throwable t) { Log.w(TAG, "清理收件箱失败", t); }
                }
            });
        }

        // ====== 录音 ======

        @JavascriptInterface
        public String startRecording(int schedId, String key, String token, String base) {
            // The four-argument form calls startRecording2 with stopAtSec set to 0.
            return startRecording2(schedId, key, token, base, 0L);
        }

        /** 开始录音，stopAtSec 为定时停止时间（0 表示不定时）。 */
        @JavascriptInterface
        public String startRecording2(int schedId, String key, String token, String base, long stopAtSec) {
            Log.i(TAG, "startRecording sid=" + schedId + " key=" + key + " stopAt=" + stopAtSec);
            // 没有麦克风权限：暂存参数并申请权限，授权回调里再启动
            if (!hasAudioPermission()) {
                // All arguments are parked, replacing any earlier parked request, and
                // need_permission is returned at once. The real outcome reaches the page later
                // through __onRecordPerm or __onRecordEvent.
                pendingRecSid = schedId; pendingRecKey = key; pendingRecToken = token;
                pendingRecBase = base; pendingRecStopAt = stopAtSec;
                requestAudioPermission();
                return "{\"ok\":true,\"need_permission\":true}";
            }
            // With the permission present, the service's JSON result is returned synchronously,
            // and the course is marked as recorded when ok is true.
            String r = RecordService.beginStart(MainActivity.this, schedId, key, token, base, stopAtSec);
            markRecordedIfStarted(schedId, r);
            return r;
        }

        /** 停止录音。 */
        @JavascriptInterface
        public String stopRecording() {
            Log.i(TAG, "stopRecording");
            // Returns the JSON from RecordService.beginStop unchanged.
            return RecordService.beginStop(MainActivity.this);
        }

        /** 录音状态。 */
        @JavascriptInterface
        public String recordStatus() {
            return RecordService.statusJson(MainActivity.this);
        }

        /** 同步课表并设置上课提醒闹钟，返回已设置的数量。 */
        @JavascriptInterface
        public String syncCourseReminders(String json) {
            try {
                // Success returns ok with the count from CourseReminder.sync. Any exception
                // becomes ok false with a fixed message.
                int n = CourseReminder.sync(MainActivity.this, json);
                return "{\"ok\":true,\"armed\":" + n + "}";
            } catch (Throwable t) {
                Log.w(TAG, "同步上课提醒课表失败", t);
                return "{\"ok\":false,\"error\":\"同步失败\"}";
            }
        }

        /** 上课提醒的诊断信息。 */
        @JavascriptInterface
        public String reminderStatus() {
            // Any failure yields an empty JSON object.
            try { return CourseReminder.diagnostics(MainActivity.this); } catch (Throwable t) { return "{}"; }
        }

        /** 自动录音开关状态。 */
        @JavascriptInterface
        public String autoRecordStatus() {
            try { return AutoRecord.statusJson(MainActivity.this); } catch (Throwable t) {
                Log.w(TAG, "读取自动录音状态失败", t);
                return "{\"ok\":false,\"error\":\"读取失败\"}";
            }
        }

        /** 设置自动录音开关（非 0 为开）。 */
        @JavascriptInterface
        public String autoRecordSet(int on) {
            // Any non-zero value switches the feature on. Failures return ok false with a fixed
            // message.
            try { return AutoRecord.setOn(MainActivity.this, on != 0); } catch (Throwable t) {
                Log.w(TAG, "设置自动录音失败", t);
                return "{\"ok\":false,\"error\":\"设置失败\"}";
            }
        }

        /** 重试上传录音。 */
        @JavascriptInterface
        public String retryUpload() {
            Log.i(TAG, "retryUpload");
            // Returns the JSON from RecordService.beginRetry unchanged.
            return RecordService.beginRetry(MainActivity.this);
        }
    }
}
