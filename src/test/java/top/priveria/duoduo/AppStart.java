/*
 * Launches MainActivity under Robolectric with a launcher intent, then prints the WebView's last
 * loaded URL, its user agent and three values from the bridge registered as AndroidApp. Nothing is
 * asserted, so the test fails only if startup itself throws.
 */
package top.priveria.duoduo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * 应用的启动入口（Robolectric 充当宿主）：像桌面图标那样启动 MainActivity，打印 WebView 加载的地址、
 * UA 和桥接对象的 platform / appVersion / versionCode。
 * 运行：mvn -q test-compile surefire:test -Dtest=AppStart（见 README）。
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        MainActivity act = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        WebView web = act.findViewById(R.id.webview);
        // The bridge is looked up by its JavaScript name, the same name the page uses as
        // window.AndroidApp.
        MainActivity.NativeBridge bridge = (MainActivity.NativeBridge) shadowOf(web).getJavascriptInterface("AndroidApp");
        System.out.println("URL: " + shadowOf(web).getLastLoadedUrl());
        System.out.println("UA: " + web.getSettings().getUserAgentString());
        System.out.println("platform: " + bridge.platform());
        System.out.println("appVersion: " + bridge.appVersion());
        System.out.println("versionCode: " + bridge.versionCode());
    }
}
