/*
 * Stand-in for Instagram's post pages, which can't be reached here. Not part of the app.
 *
 * Run: java stubs/InstagramStub.java PORT FOLDER   (tests start it in-process with start()).
 * Listens on localhost only. Any request whose path or query holds /p/CODE, /reel/CODE or /tv/CODE
 * gets a post page built from the files in FOLDER/CODE/ (sorted by name; .mp4 files are videos,
 * others pictures), or a page without post data when that folder doesn't exist. /media/CODE/NAME
 * serves that file's bytes.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InstagramStub {

    private static final Pattern POST = Pattern.compile("/(?:p|reel|tv)/([A-Za-z0-9_-]+)");

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Instagram stand-in on http://localhost:" + server.getAddress().getPort() + "/");
    }

    /** Starts the server on PORT (0: a free one) and returns it; the port is getAddress().getPort(). */
    public static HttpServer start(int port, File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, folder);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, File folder) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        if (path.startsWith("/media/")) {
            String[] parts = path.substring("/media/".length()).split("/");
            File file = parts.length == 2 ? new File(new File(folder, parts[0]), parts[1]) : null;
            if (file == null || !file.isFile()) {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, parts[1].endsWith(".mp4") ? "video/mp4" : "image/jpeg", Files.readAllBytes(file.toPath()));
            }
            return;
        }
        Matcher matcher = POST.matcher(exchange.getRequestURI().toString());
        if (!matcher.find()) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String code = matcher.group(1);
        File[] files = new File(folder, code).listFiles(File::isFile);
        String body;
        if (files == null || files.length == 0) {
            body = "<html><head><title>Login • Instagram</title></head><body><p>Log in to see this post.</p></body></html>";
        } else {
            Arrays.sort(files);
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/media/" + code + "/";
            StringBuilder media = new StringBuilder(node(base, files[0]));
            if (files.length > 1) {
                media.append(",\"edge_sidecar_to_children\":{\"edges\":[");
                for (int i = 0; i < files.length; i++) {
                    media.append(i == 0 ? "" : ",").append("{\"node\":{").append(node(base, files[i])).append("}}");
                }
                media.append("]}");
            }
            body = "<html><head><title>Instagram</title></head><body>\n"
                    + "<script type=\"text/javascript\">window._sharedData = {\"entry_data\":{\"PostPage\":[{\"graphql\":{\"shortcode_media\":{"
                    + media + "}}}]}};</script>\n</body></html>";
        }
        send(exchange, 200, "text/html; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    /** The JSON members of one media item; its URL carries a query, as real media URLs do. */
    private static String node(String base, File file) {
        String url = base + file.getName() + "?_nc_ht=stub";
        boolean video = file.getName().endsWith(".mp4");
        return "\"display_url\":\"" + url + "\",\"is_video\":" + video + (video ? ",\"video_url\":\"" + url + "\"" : "");
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
