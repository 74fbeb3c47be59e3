// Stand-in for YouTube's server, on loopback only. For each video file in a folder it serves the
// watch page that the NewPipe replacement (stubs/newpipe) reads, with title, duration, size and fps
// read from the file by ffprobe; the file itself with Content-Length; and a thumbnail cut by ffmpeg.
// A file's id is the first 11 characters of the URL-safe Base64 SHA-256 of its name.
//   java stubs/youtube/standin/YoutubeStandIn.java FOLDER [PORT]     (then -Dyoutube.base.url=http://127.0.0.1:PORT)
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public final class YoutubeStandIn implements AutoCloseable {
    private final File folder;
    private final HttpServer server;

    private YoutubeStandIn(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static YoutubeStandIn start(File folder, int port) throws IOException {
        return new YoutubeStandIn(folder, port);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public static String idOf(String fileName) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(fileName.getBytes(StandardCharsets.UTF_8));
            return Base64.getUrlEncoder().encodeToString(digest).substring(0, 11);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private File video(String id) {
        File[] files = folder.listFiles(File::isFile);
        for (File file : files == null ? new File[0] : files) {
            if (idOf(file.getName()).equals(id)) return file;
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getQuery();
            // Everything after "v=" becomes the id, so a watch URL with further parameters, such
            // as a start time, finds no video, unlike YouTube, which accepts them.
            String id = path.equals("/watch") && query != null && query.startsWith("v=")
                ? query.substring(2) : path.replaceFirst("^/(videos|thumbnails)/", "").replace(".jpg", "");
            File video = video(id);
            if (path.equals("/watch")) {
                String page = "<html><body><script>var ytInitialPlayerResponse = " + playerResponse(id, video)
                    + ";</script></body></html>";
                send(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
            } else if (video != null && path.startsWith("/videos/")) {
                // Every file is sent whole with status 200 and labelled video/mp4 whatever its
                // format, and any Range header is ignored, unlike YouTube's stream servers, which
                // serve byte ranges.
                exchange.getResponseHeaders().set("Content-Type", "video/mp4");
                exchange.sendResponseHeaders(200, video.length());
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(video.toPath(), out);
                }
            } else if (video != null && path.startsWith("/thumbnails/")) {
                double third = Double.parseDouble(probe(video).getOrDefault("duration", "0")) / 3;
                byte[] jpeg = run("ffmpeg", "-v", "error", "-ss", String.valueOf(third), "-i", video.getPath(),
                    "-frames:v", "1", "-vf", "scale=480:-2", "-f", "image2pipe", "-vcodec", "mjpeg", "-");
                send(exchange, 200, "image/jpeg", jpeg);
            } else {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private String playerResponse(String id, File video) throws IOException {
        if (video == null) {
            return "{\"playabilityStatus\":{\"status\":\"ERROR\",\"reason\":\"Dieses Video ist nicht verfügbar.\"}}";
        }
        Map<String, String> probe = probe(video);
        String name = video.getName().replaceFirst("\\.[^.]*$", "");
        String title = probe.getOrDefault("TAG:title", name);
        String[] rate = probe.getOrDefault("r_frame_rate", "0/1").split("/");
        long fps = Math.round(Double.parseDouble(rate[0]) / Math.max(1, Double.parseDouble(rate[1])));
        long seconds = Math.round(Double.parseDouble(probe.getOrDefault("duration", "0")));
        String width = probe.getOrDefault("width", "0");
        String height = probe.getOrDefault("height", "0");
        // Only one combined format is listed and adaptiveFormats stays empty, unlike YouTube,
        // which usually also lists separate video and audio streams there.
        return "{\"playabilityStatus\":{\"status\":\"OK\"},\"videoDetails\":{\"videoId\":\"" + id + "\",\"title\":\""
            + title.replace("\\", "\\\\").replace("\"", "\\\"") + "\",\"lengthSeconds\":\"" + seconds
            + "\",\"thumbnail\":{\"thumbnails\":[{\"url\":\"" + baseUrl() + "/thumbnails/" + id
            + ".jpg\",\"width\":480,\"height\":270}]}},\"streamingData\":{\"formats\":[{\"url\":\"" + baseUrl()
            + "/videos/" + id + "\",\"mimeType\":\"video/mp4\",\"width\":" + width + ",\"height\":" + height
            + ",\"fps\":" + fps + "}],\"adaptiveFormats\":[]}}";
    }

    private static Map<String, String> probe(File video) throws IOException {
        String output = new String(run("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
            "format=duration:format_tags=title:stream=width,height,r_frame_rate", "-of", "default=noprint_wrappers=1",
            video.getPath()), StandardCharsets.UTF_8);
        Map<String, String> values = new HashMap<>();
        for (String line : output.split("\n")) {
            int separator = line.indexOf('=');
            if (separator > 0) values.put(line.substring(0, separator), line.substring(separator + 1).trim());
        }
        return values;
    }

    private static byte[] run(String... command) throws IOException {
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        try (var in = process.getInputStream()) {
            return in.readAllBytes();
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        File folder = new File(args[0]);
        YoutubeStandIn standIn = start(folder, args.length > 1 ? Integer.parseInt(args[1]) : 8765);
        System.out.println("YouTube stand-in at " + standIn.baseUrl() + " serving " + folder.getAbsolutePath());
        File[] files = folder.listFiles(File::isFile);
        for (File file : files == null ? new File[0] : files) {
            System.out.println("  https://youtu.be/" + idOf(file.getName()) + "  " + file.getName());
        }
    }
}
