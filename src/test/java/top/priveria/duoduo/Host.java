/*
 * Base class for the Robolectric tests. It launches MainActivity as the system would, exposes the
 * bridge the page calls as window.AndroidApp, and records every script evaluated in the WebView.
 * Much of the app's work runs on background threads, so awaitJs and awaitStarted poll every 20 ms,
 * idling the main looper, for up to 10 seconds. startSite serves files from a temporary directory
 * through SiteStub. The FileProvider root cache is cleared before each test because each test gets
 * a fresh cache directory.
 */
package top.priveria.duoduo;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import stubs.SiteStub;

/** 测试里扮演宿主：像系统那样启动 MainActivity，像网页那样调用 window.AndroidApp、收 JS 回调。 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.PageShadow.class)
public abstract class Host {

    /** 记下网页收到的每一段 JS（Robolectric 自带的只留最后一段）。 */
    @Implements(WebView.class)
    public static class PageShadow extends ShadowWebView {
        /**
         * A copy-on-write list lets the test thread iterate the log while scripts are still being
         * added.
         */
        final List<String> js = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // The script is recorded first and then passed on, so the base shadow still keeps its
            // own last-script state.
            js.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    protected final Application app = RuntimeEnvironment.getApplication();
    protected MainActivity act;
    protected WebView web;
    protected MainActivity.NativeBridge bridge;
    protected SiteStub site;
    protected File siteDir;

    /**
     * setup() drives the activity through create, start and resume. web and bridge are read again
     * on every launch.
     */
    protected MainActivity start(Intent intent) {
        act = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        web = act.findViewById(R.id.webview);
        bridge = (MainActivity.NativeBridge) shadowOf(web).getJavascriptInterface("AndroidApp");
        return act;
    }

    protected MainActivity start() {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    protected void grant(String... perms) {
        shadowOf(app).grantPermissions(perms);
    }

    protected void grantMicAndNotify() {
        grant(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
    }

    /**
     * Runs every task queued on the main looper, including tasks posted there from background
     * threads.
     */
    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** 到目前为止网页收到的 JS。 */
    protected List<String> js() {
        // Idling first delivers scripts that were posted to the main looper but have not run yet.
        idle();
        return ((PageShadow) Shadow.extract(web)).js;
    }

    protected String jsWith(String part) {
        for (String s : js()) if (s.contains(part)) return s;
        return null;
    }

    /** 等后台线程把含 part 的 JS 送到网页（最多 10 秒）。 */
    protected String awaitJs(String part) throws InterruptedException {
        // 500 rounds of 20 ms make the 10-second limit, and each round idles the looper through
        // jsWith.
        for (int i = 0; i < 500; i++) {
            String s = jsWith(part);
            if (s != null) return s;
            Thread.sleep(20);
        }
        throw new AssertionError("网页没收到 " + part + "，收到的是 " + js());
    }

    /** 等后台线程让 Activity 启动下一个界面（最多 10 秒）。 */
    protected Intent awaitStarted() throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            idle();
            Intent it = shadowOf(act).getNextStartedActivity();
            if (it != null) return it;
            Thread.sleep(20);
        }
        throw new AssertionError("没有启动任何界面");
    }

    /** 在本机回环地址上起站点替身，目录里放 files 给的文件。 */
    protected String startSite(Map<String, byte[]> files) throws Exception {
        siteDir = Files.createTempDirectory("site").toFile();
        for (Map.Entry<String, byte[]> e : files.entrySet()) Files.write(new File(siteDir, e.getKey()).toPath(), e.getValue());
        // The stub is created with port 0, and the returned base URL is built from the port it
        // reports, with no trailing slash.
        site = new SiteStub(0, siteDir);
        return "http://127.0.0.1:" + site.port();
    }

    /** FileProvider 把各 authority 的根目录缓存在静态表里，而每个测试的缓存目录都是新的。 */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        // Reflection reaches FileProvider's private static sCache map. Clearing it makes the next
        // lookup resolve the roots against this test's directories.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @After
    public void stopSite() {
        if (site != null) site.stop();
    }

    protected static byte[] bytes(int n, int seed) {
        byte[] b = new byte[n];
        // Produces deterministic bytes, b[i] = i*31 + seed cut to a byte. With seed 1, index 9
        // gives 280, stored as 24; different seeds give different content of the same length.
        for (int i = 0; i < n; i++) b[i] = (byte) (i * 31 + seed);
        return b;
    }

    protected static Uri fileWith(byte[] content, String name) throws Exception {
        // Each file gets its own temporary directory, so the given name is kept exactly as the
        // file name.
        File f = new File(Files.createTempDirectory("ext").toFile(), name);
        Files.write(f.toPath(), content);
        return Uri.fromFile(f);
    }

    protected static WebResourceRequest request(String url, boolean mainFrame) {
        // Builds a fixed GET request with a gesture and no headers; only the URL and the
        // main-frame flag vary.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

}
