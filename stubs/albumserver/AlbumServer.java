/*
 * Stand-in for the album server, which can't be had here: a small working replacement on the JDK
 * alone. It reads its albums from a tab-separated data file (stubs/albums.tsv: id, package, name,
 * size, count, description, cover, comma-separated wallpapers) and answers on this machine:
 *   GET /albums?page=N                         {"code":0,"data":[album, ...]}, PAGE_SIZE a page
 *   GET /albums/change?last_id=N&req_count=M   {"code":0,"data":album}, the one after last_id
 *   GET /img/NAME[_<W>x.webp]                  a small PNG of one colour per image name
 * A malformed request gets HTTP 400 and {"code":1001,"message":"..."}.
 * Run: java stubs/albumserver/AlbumServer.java [port] [data file]
 */
package albumserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;
import javax.imageio.ImageIO;

public class AlbumServer {
    public static final int PAGE_SIZE = 3;
    private static final int ERROR_BAD_REQUEST = 1001;

    private final List<String[]> mAlbums = new ArrayList<>();
    private final HttpServer mServer;

    public AlbumServer(int port, Path dataFile) throws IOException {
        for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                mAlbums.add(line.split("\t", -1));
            }
        }
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        new AlbumServer(port, Paths.get(args.length > 1 ? args[1] : "stubs/albums.tsv")).start();
        System.out.println("Album server on http://localhost:" + port + "/");
    }

    public void start() {
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String images = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/img/";
        try {
            if (path.startsWith("/img/")) {
                send(exchange, 200, "image/png", image(path.substring(5)));
                return;
            }
            String data;
            if (path.equals("/albums")) {
                int page = Integer.parseInt(param(exchange, "page"));
                StringJoiner list = new StringJoiner(",", "[", "]");
                for (int i = page * PAGE_SIZE; i < Math.min(mAlbums.size(), (page + 1) * PAGE_SIZE); i++) {
                    String[] a = mAlbums.get(i);
                    list.add("{\"id\":" + a[0] + ",\"package\":" + quote(a[1]) + ",\"name\":" + quote(a[2])
                            + ",\"size\":" + quote(a[3]) + ",\"count\":" + quote(a[4])
                            + ",\"source\":" + quote(images + a[6]) + "}");
                }
                data = list.toString();
            } else if (path.equals("/albums/change")) {
                int lastId = Integer.parseInt(param(exchange, "last_id"));
                String[] a = mAlbums.get(0);
                for (String[] album : mAlbums) {
                    if (Integer.parseInt(album[0]) > lastId) {
                        a = album;
                        break;
                    }
                }
                StringJoiner wallpapers = new StringJoiner(",", "[", "]");
                for (String name : a[7].split(",")) {
                    wallpapers.add(quote(images + name));
                }
                data = "{\"id\":" + a[0] + ",\"package\":" + quote(a[1]) + ",\"detail\":" + quote(a[5])
                        + ",\"cover\":" + quote(images + a[6]) + ",\"wallpapers\":" + wallpapers + "}";
            } else {
                throw new IllegalArgumentException("no such path: " + path);
            }
            send(exchange, 200, "application/json", ("{\"code\":0,\"data\":" + data + "}").getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            String error = "{\"code\":" + ERROR_BAD_REQUEST + ",\"message\":" + quote(String.valueOf(e.getMessage())) + "}";
            send(exchange, 400, "application/json", error.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String param(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        throw new IllegalArgumentException("missing parameter: " + name);
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /**
     * A 16 x 16 PNG in one colour, picked by the image's name without its thumbnail suffix.
     */
    private static byte[] image(String name) throws IOException {
        int rgb = name.replaceFirst("_\\d+x\\.webp$", "").hashCode() & 0xFFFFFF;
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
