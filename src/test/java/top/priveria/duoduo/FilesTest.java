/*
 * Exercises the bridge's file features against a local site stub: update download and install, PDF
 * prefetch and share, image share and save, and files handed in by other apps or a picker. Most of
 * this work finishes on a background thread, so each test waits with awaitStarted or awaitJs
 * instead of reading results at once. Shared content is compared byte for byte through the content
 * resolver, which also shows it is readable through the FileProvider authority.
 */
package top.priveria.duoduo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

/** 应用内更新、PDF 预取与分享、图片分享与保存、收到的文件。 */
public class FilesTest extends Host {

    /**
     * The FileProvider authority that install and share URIs are expected to use.
     */
    private static final String AUTHORITY = "top.priveria.duoduo.fileprovider";

    /**
     * Reads everything behind a URI through the activity's resolver, as a receiving app would.
     */
    private byte[] read(Uri uri) throws Exception {
        try (InputStream in = act.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    /** 等到分享面板被调起，返回里面的 SEND 意图。 */
    private Intent awaitShare() throws Exception {
        // Shares go through a chooser, which carries the SEND or SEND_MULTIPLE intent as its
        // EXTRA_INTENT.
        Intent chooser = awaitStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    private static String dataUri(String type, byte[] b) {
        // NO_WRAP keeps the base64 on one line, so the data URI has no line breaks.
        return "data:image/" + type + ";base64," + Base64.encodeToString(b, Base64.NO_WRAP);
    }

    @Test
    public void installApkDownloadsThenOpensInstallerElseDownloadPage() throws Exception {
        byte[] apk = bytes(5000, 1);
        String base = startSite(Map.of("app.apk", apk));
        start();
        bridge.installApk(base + "/app.apk", "多多老师");
        // installApk downloads from the stub, then starts the installer with a FileProvider URI
        // whose content must equal the served bytes.
        Intent install = awaitStarted();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(AUTHORITY, install.getData().getAuthority());
        assertArrayEquals(apk, read(install.getData()));

        // A missing file makes the download fail, so the download page is opened instead and the
        // update_failed toast is shown.
        bridge.installApk(base + "/gone.apk", "多多老师");
        assertEquals("https://school-site.example/download", awaitStarted().getDataString());
        assertEquals(act.getString(R.string.update_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void prefetchedPdfIsSharedFromCacheAndMissingPdfFails() throws Exception {
        byte[] pdf = bytes(3000, 2);
        String base = startSite(Map.of("hw.pdf", pdf));
        start();
        bridge.prefetchPdf(base + "/hw.pdf", "作业");
        // The prefetch callback carries a true flag and the byte count. The site copy is deleted
        // afterwards, so the share below can only succeed from the cached copy.
        assertTrue(awaitJs("__onPrefetch(").contains(",true," + pdf.length + ","));
        new File(siteDir, "hw.pdf").delete();

        bridge.sharePdf(base + "/hw.pdf", "作业");
        Intent send = awaitShare();
        assertEquals("application/pdf", send.getType());
        assertEquals("作业.pdf", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertArrayEquals(pdf, read(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class)));

        // A PDF that was never prefetched and is not on the site ends in __onShareFail.
        bridge.sharePdf(base + "/none.pdf", "作业");
        awaitJs("__onShareFail(");
    }

    @Test
    public void imagesFromDataOrUrlAreSharedAndTinyOnesRefused() throws Exception {
        byte[] png = bytes(2048, 3);
        byte[] jpg = bytes(3000, 4);
        String base = startSite(Map.of("p.jpg", jpg));
        start();
        // Both a data URI and a site URL are accepted; the MIME type comes from the data URI's
        // type or from the downloaded .jpg.
        bridge.shareImage(dataUri("png", png), "反馈");
        Intent send = awaitShare();
        assertEquals("image/png", send.getType());
        assertArrayEquals(png, read(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class)));

        bridge.shareImage(base + "/p.jpg", "照片");
        send = awaitShare();
        assertEquals("image/jpeg", send.getType());
        assertArrayEquals(jpg, read(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class)));

        // Two images give one SEND_MULTIPLE in list order. The second entry is labelled jpeg but
        // holds the png bytes, and its stream must still match them exactly.
        bridge.shareImages(new JSONArray().put(dataUri("jpeg", jpg)).put(dataUri("jpeg", png)).toString(), "课堂");
        send = awaitShare();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals(2, uris.size());
        assertArrayEquals(png, read(uris.get(1)));

        // A 100-byte image is refused while the 2048-byte ones above were shared, so only the
        // failure callback is expected.
        bridge.shareImage(dataUri("png", bytes(100, 5)), "空白");
        awaitJs("__onShareFail(");
    }

    @Test
    public void savedImageLandsInGalleryAndBadSourceReportsFailure() throws Exception {
        start();
        ShadowContentResolver resolver = shadowOf(act.getContentResolver());
        ByteArrayOutputStream gallery = new ByteArrayOutputStream();
        // The gallery insert is expected to get id 1, so the stream registered for that URI
        // collects what saveImage writes.
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), gallery);
        byte[] png = bytes(2048, 6);
        bridge.saveImage(dataUri("png", png), "作业.jpg");
        // The requested name ends in .jpg but the data is png, so the callback reports the name
        // with .png, along with the album name.
        awaitJs("__onImageSaved(true,'作业.png','多多教学助手')");
        assertArrayEquals(png, gallery.toByteArray());
        ContentValues v = resolver.getInsertStatements().get(0).getContentValues();
        // The image goes under Pictures in the app's own album folder.
        assertEquals("Pictures/多多教学助手", v.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));

        // Without ;base64 the data URI is rejected, and the callback reports false.
        bridge.saveImage("data:image/png,abc", "坏图");
        awaitJs("__onImageSaved(false,");
    }

    @Test
    public void receivedFileIsServedToPageThenCleared() throws Exception {
        byte[] doc = bytes(1500, 7);
        // A SEND intent with a PDF stream stands for another app sharing a file into this one.
        start(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, fileWith(doc, "教案.pdf")).setType("application/pdf"));
        String js = awaitJs("__onExternalFile({");
        // takePendingFile returns the same file as JSON with a token. The page fetches the content
        // by requesting /__inbox/<token> on the site origin, and the WebViewClient answers that
        // request from the inbox.
        JSONObject file = new JSONObject(bridge.takePendingFile());
        String token = file.getString("token");
        assertTrue(js.contains(token));
        assertEquals("教案.pdf", file.getString("name"));
        assertEquals(doc.length, file.getInt("size"));
        assertEquals(act.getString(R.string.recv_ready, "教案.pdf"), ShadowToast.getTextOfLatestToast());
        WebResourceResponse served = shadowOf(web).getWebViewClient()
                .shouldInterceptRequest(web, request("https://school-site.example/__inbox/" + token, false));
        assertEquals("application/pdf", served.getMimeType());
        assertArrayEquals(doc, served.getData().readAllBytes());

        // clearInbox runs in the background, so the loop polls up to 500 times every 20 ms until
        // no pending file is left, then checks that the inbox directory is empty.
        bridge.clearInbox(token);
        for (int i = 0; i < 500 && !bridge.takePendingFile().isEmpty(); i++) Thread.sleep(20);
        assertEquals("", bridge.takePendingFile());
        assertEquals(0, new File(act.getCacheDir(), "inbox").list().length);
    }

    @Test
    public void pickedDocumentIsReceivedAndCancelGivesNull() throws Exception {
        start();
        // pickDocument starts a chooser around GET_CONTENT limited to PDFs, and the test answers
        // it with a temporary file.
        bridge.pickDocument();
        idle();
        Intent pick = shadowOf(act).getNextStartedActivityForResult().intent;
        Intent inner = pick.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_GET_CONTENT, inner.getAction());
        assertEquals("application/pdf", inner.getType());
        shadowOf(act).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(fileWith(bytes(900, 8), "讲义.pdf")));
        awaitJs("\"name\":\"讲义.pdf\"");

        bridge.pickDocument();
        idle();
        // A cancelled pick reports null to the page.
        shadowOf(act).receiveResult(shadowOf(act).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        awaitJs("__onExternalFile(null)");
    }
}
