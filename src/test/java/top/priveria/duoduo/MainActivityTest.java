/*
 * Tests the activity shell around the WebView with the Host helpers: startup values, page-ready
 * handoffs, the offline error page, link routing, back-key handling, JS dialogs, the file chooser,
 * camera permission, downloads, share-panel detection, toast and app settings. Each test calls the
 * WebView clients or activity callbacks directly, as the WebView or system would. It then checks
 * the intents started, the scripts sent to the page or the dialog results.
 */
package top.priveria.duoduo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebViewClient;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** 页面外壳：启动、页面就绪、离线页、链接、返回键、对话框、选图、相机权限、下载、分享面板、小调用。 */
public class MainActivityTest extends Host {

    private static final String HOME = "https://school-site.example/m";

    @Test
    public void startLoadsSiteWithBridgeAndRearmsReminders() {
        long at = System.currentTimeMillis() + 3600_000L;
        // A plan is stored before launch to check that startup alone re-arms it, at the start time
        // plus five minutes.
        app.getSharedPreferences(CourseReminder.PREF, Context.MODE_PRIVATE).edit()
                .putString("plans", "[{\"sid\":3,\"atMs\":" + at + "}]").commit();
        start();
        assertNotNull(act.findViewById(R.id.progress));
        assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        // The user-agent suffix and the bridge's appVersion are asserted separately and carry
        // different values.
        assertTrue(web.getSettings().getUserAgentString().endsWith(" DUODUO/1.3.0"));
        assertEquals("android-app", bridge.platform());
        assertEquals("1.5.4", bridge.appVersion());
        assertEquals(8, bridge.versionCode());
        AlarmManager am = app.getSystemService(AlarmManager.class);
        assertEquals(at + 5 * 60_000L, shadowOf(am).peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void pageReadyHidesProgressAndHandsOverPendingFileAndClass() throws Exception {
        Intent in = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, fileWith(bytes(10, 1), "作业.pdf"))
                .setType("application/pdf").putExtra("open_sched", 7);
        start(in);
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        // At 40 percent the progress bar stays visible.
        chrome.onProgressChanged(web, 40);
        View progress = act.findViewById(R.id.progress);
        assertEquals(View.VISIBLE, progress.getVisibility());
        // The received file is announced as soon as it is read, but the class id from the
        // notification intent is held back until the page has finished loading.
        awaitJs("__onExternalFile({");
        assertNull(jsWith("__openSchedFromNotify"));
        // The script log is cleared so the checks below see only what onPageFinished sends.
        js().clear();

        shadowOf(web).getWebViewClient().onPageFinished(web, HOME);
        assertEquals(View.GONE, progress.getVisibility());
        // When the page finishes, the pending file is sent again, together with the open_sched id
        // 7 from the launch intent.
        assertTrue(jsWith("__onExternalFile({").contains("\"name\":\"作业.pdf\""));
        assertNotNull(jsWith("__openSchedFromNotify(7)"));
    }

    @Test
    public void onlyMainFrameErrorShowsRetryPage() {
        start();
        WebViewClient client = shadowOf(web).getWebViewClient();
        WebResourceError err = new WebResourceError() {
            @Override public int getErrorCode() { return -2; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        // A failed subresource leaves the page alone. Only a main-frame failure loads the retry
        // HTML through loadDataWithBaseURL.
        client.onReceivedError(web, request(HOME + "/app.js", false), err);
        assertNull(shadowOf(web).getLastLoadDataWithBaseURL());
        client.onReceivedError(web, request(HOME, true), err);
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        // The error page must contain all three strings as well as the error description.
        for (int id : new int[]{R.string.net_error, R.string.please_retry, R.string.reload}) {
            assertTrue(html.contains(act.getString(id)));
        }
        assertTrue(html.contains("ERR_NAME_NOT_RESOLVED"));
    }

    @Test
    public void siteLinksStayOthersGoToSystem() {
        start();
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A link under the site is left to the WebView (false) and starts nothing. Any other host
        // or scheme is handed to the system as ACTION_VIEW, and the WebView is told it was
        // handled.
        assertFalse(client.shouldOverrideUrlLoading(web, request(HOME + "/class/1", false)));
        assertNull(shadowOf(act).getNextStartedActivity());
        for (String url : new String[]{"https://other.example/x", "tel:10086"}) {
            assertTrue(client.shouldOverrideUrlLoading(web, request(url, false)));
            Intent it = shadowOf(act).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, it.getAction());
            assertEquals(url, it.getDataString());
        }
    }

    @Test
    public void backKeyGoesPageBackThenHistoryThenExitsOnSecondPress() {
        start();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // With a back depth above 0, the key goes to the page's __onBack handler; with depth 0,
        // WebView history is used. With neither, the first press only shows a toast and the second
        // finishes the activity.
        bridge.setBackDepth(2);
        assertTrue(act.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertNotNull(jsWith("__onBack()"));

        bridge.setBackDepth(0);
        shadowOf(web).setCanGoBack(true);
        act.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, shadowOf(web).getGoBackInvocations());

        shadowOf(web).setCanGoBack(false);
        act.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(act.getString(R.string.press_again_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(act.isFinishing());
        act.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(act.isFinishing());
    }

    @Test
    public void jsDialogsConfirmOrCancelTheResult() {
        start();
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        // The result's callback does nothing; the result object itself records the outcome the
        // test reads back.
        JsPromptResult alert = new JsPromptResult(r -> { });
        assertTrue(chrome.onJsAlert(web, HOME, "已保存", alert));
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("已保存", shadowOf(d).getMessage());
        // Pressing the positive button confirms the alert, and idling runs the click handling.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(alert.getResult());

        JsPromptResult confirm = new JsPromptResult(r -> { });
        chrome.onJsConfirm(web, HOME, "删除这条？", confirm);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(confirm.getResult());

        JsPromptResult prompt = new JsPromptResult(r -> { });
        chrome.onJsPrompt(web, HOME, "评语", "好", prompt);
        d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(d).getView()).setText("很好");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(prompt.getResult());
        assertEquals("很好", prompt.getStringResult());
    }

    /**
     * Minimal chooser parameters: images only, with the capture flag deciding between camera and
     * picker.
     */
    private static WebChromeClient.FileChooserParams chooser(boolean capture) {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            @Override public boolean isCaptureEnabled() { return capture; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
    }

    @Test
    public void fileChooserReturnsShotPickedCopyOrNull() throws Exception {
        start();
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        Uri[][] got = new Uri[1][];
        String authority = "top.priveria.duoduo.fileprovider";

        // With capture enabled, a camera intent is started whose output is a FileProvider URI. The
        // test writes a photo into cache/capture under the URI's last segment, as a camera app
        // would, then returns OK.
        chrome.onShowFileChooser(web, v -> got[0] = v, chooser(true));
        Intent cam = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.getAction());
        Uri out = cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        assertEquals(authority, out.getAuthority());
        Files.write(new File(new File(act.getCacheDir(), "capture"), out.getLastPathSegment()).toPath(), bytes(50, 2));
        shadowOf(act).receiveResult(cam, Activity.RESULT_OK, null);
        // The callback receives the camera's output URI itself.
        assertEquals(out, got[0][0]);

        chrome.onShowFileChooser(web, v -> got[0] = v, chooser(false));
        Intent pick = shadowOf(act).getNextStartedActivityForResult().intent;
        byte[] photo = bytes(300, 3);
        // A picked file is copied into the app. The callback URI is a FileProvider URI whose path
        // contains "picked" and whose content has the original length.
        shadowOf(act).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(fileWith(photo, "p.jpg")));
        assertEquals(authority, got[0][0].getAuthority());
        assertTrue(got[0][0].getPath().contains("picked"));
        assertEquals(photo.length, act.getContentResolver().openInputStream(got[0][0]).readAllBytes().length);

        chrome.onShowFileChooser(web, v -> got[0] = v, chooser(false));
        // A cancelled pick calls back with null.
        shadowOf(act).receiveResult(shadowOf(act).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(got[0]);
    }

    private static PermissionRequest videoRequest(String[] outcome) {
        return new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse(HOME); }
            @Override public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
            @Override public void grant(String[] resources) { outcome[0] = "grant"; }
            @Override public void deny() { outcome[0] = "deny"; }
        };
    }

    @Test
    public void pageCameraRequestFollowsRuntimePermission() {
        start();
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        String[] outcome = new String[1];
        // Without the CAMERA permission, the page's video request is held and a runtime request is
        // made; a denied result then denies it. Once the permission is granted, a new request is
        // granted without asking.
        chrome.onPermissionRequest(videoRequest(outcome));
        idle();
        assertNull(outcome[0]);
        assertEquals(Manifest.permission.CAMERA, shadowOf(act).getLastRequestedPermission().requestedPermissions[0]);
        act.onRequestPermissionsResult(1003, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("deny", outcome[0]);

        grant(Manifest.permission.CAMERA);
        chrome.onPermissionRequest(videoRequest(outcome));
        idle();
        assertEquals("grant", outcome[0]);
    }

    @Test
    public void downloadsGoToSystemExceptBlob() {
        start();
        // A blob: URL starts no activity, while an ordinary URL is passed to the system with the
        // URL as its data.
        shadowOf(web).getDownloadListener().onDownloadStart("blob:https://school-site.example/1", "", "", "application/pdf", 10);
        assertNull(shadowOf(act).getNextStartedActivity());
        shadowOf(web).getDownloadListener().onDownloadStart(HOME + "/f.pdf", "", "", "application/pdf", 10);
        assertEquals(HOME + "/f.pdf", shadowOf(act).getNextStartedActivity().getDataString());
    }

    @Test
    public void sharePanelShownAfterShareLosesFocus() throws Exception {
        start();
        // Losing focus before any share sends nothing. Once a share chooser has started, the next
        // focus loss counts as the share panel being shown, and __onShareShown() is sent.
        act.onWindowFocusChanged(false);
        assertNull(jsWith("__onShareShown"));
        bridge.shareImage("data:image/png;base64," + Base64.encodeToString(bytes(2048, 4), Base64.NO_WRAP), "反馈");
        assertEquals(Intent.ACTION_CHOOSER, awaitStarted().getAction());
        act.onWindowFocusChanged(false);
        assertNotNull(jsWith("__onShareShown()"));
    }

    @Test
    public void toastAndAppSettings() {
        start();
        // The bridge work is run by idling the main looper before the toast and the started intent
        // are checked.
        bridge.toast("已提交");
        idle();
        assertEquals("已提交", ShadowToast.getTextOfLatestToast());
        bridge.openAppSettings();
        idle();
        Intent it = shadowOf(act).getNextStartedActivity();
        // App settings open the details screen for this app's own package.
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", it.getAction());
        assertEquals("package:top.priveria.duoduo", it.getDataString());
    }
}
