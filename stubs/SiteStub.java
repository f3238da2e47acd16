/*
 * Serves files under a root folder over loopback HTTP and accepts recording uploads: a POST to
 * /api/record/upload with a non-empty Bearer token and a key made of letters, digits, '_', '.' or
 * '-' is saved as uploads/<key>.m4a (401 without a token, 400 on a bad key); a GET for any other
 * path inside the root returns that file, and anything else gets 404.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * 老师端站点的替身（stand-in）：真站点这里拿不到，开发和测试时用它在本机回环地址上顶替。
 * 不是正式站点，只做 App 用到的两件事：
 * <ul>
 *   <li>GET 任意路径：返回 &lt;目录&gt; 下的同名文件（应用内更新、PDF、图片下载都走这里），没有就 404；</li>
 *   <li>POST /api/record/upload?key=..&amp;sid=..：带 Authorization: Bearer &lt;token&gt; 时把请求体存成
 *       &lt;目录&gt;/uploads/&lt;key&gt;.m4a 并回 200，没带 token 回 401。</li>
 * </ul>
 * 运行：{@code java stubs/SiteStub.java <端口> <目录>}（端口 0 表示随便挑一个空闲的）。
 */
public final class SiteStub {

    private final HttpServer server;
    private final Path root;

    public SiteStub(int port, File folder) throws IOException {
        root = folder.toPath().toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** 实际监听的端口。 */
    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            if ("POST".equals(ex.getRequestMethod()) && "/api/record/upload".equals(path)) {
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).trim().isEmpty()) {
                    answer(ex, 401, "{\"ok\":false,\"error\":\"unauthorized\"}");
                    return;
                }
                String key = param(ex.getRequestURI().getRawQuery(), "key");
                if (key == null || !key.matches("[A-Za-z0-9_.\\-]+")) {
                    answer(ex, 400, "{\"ok\":false,\"error\":\"bad key\"}");
                    return;
                }
                Path dir = Files.createDirectories(root.resolve("uploads"));
                try (InputStream in = ex.getRequestBody()) {
                    Files.copy(in, dir.resolve(key + ".m4a"), StandardCopyOption.REPLACE_EXISTING);
                }
                answer(ex, 200, "{\"ok\":true}");
                return;
            }
            Path f = root.resolve(path.replaceFirst("^/+", "")).normalize();
            if (!"GET".equals(ex.getRequestMethod()) || !f.startsWith(root) || !Files.isRegularFile(f)) {
                answer(ex, 404, "not found");
                return;
            }
            ex.sendResponseHeaders(200, Files.size(f));
            try (OutputStream out = ex.getResponseBody()) {
                Files.copy(f, out);
            }
        }
    }

    private static String param(String query, String name) {
        if (query == null) return null;
        for (String kv : query.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0 && kv.substring(0, eq).equals(name)) {
                return URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static void answer(HttpExchange ex, int code, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("用法: java stubs/SiteStub.java <端口> <目录>");
            System.exit(2);
        }
        SiteStub s = new SiteStub(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("站点替身已启动: http://127.0.0.1:" + s.port() + "/  目录 " + s.root);
    }
}
