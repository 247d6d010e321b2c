/*
 * Stand-in for the public box-art source of NesCoverArtManager, which this machine cannot reach.
 * A small HTTP server, run with the JDK alone, that serves the PNG files of one folder by path on
 * 127.0.0.1 and answers 404 for every path the folder lacks:
 *
 *     java stubs/CoverServer.java <folder> [port]
 *
 * Point the app at it with the setting "coverBaseUrl" = "http://127.0.0.1:<port>/" in the
 * SharedPreferences "nes_city"; the app then asks for "<title>.png".
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public final class CoverServer {
    private CoverServer() {}

    /** Starts serving the folder; port 0 picks a free one (see getAddress().getPort()). */
    public static HttpServer start(Path folder, int port) throws IOException {
        Path root = folder.toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            boolean found = file.startsWith(root) && file.toString().endsWith(".png") && Files.isRegularFile(file);
            byte[] body = found ? Files.readAllBytes(file) : "not found".getBytes();
            exchange.getResponseHeaders().set("Content-Type", found ? "image/png" : "text/plain");
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java stubs/CoverServer.java <folder> [port]");
            System.exit(2);
        }
        HttpServer server = start(Path.of(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8089);
        System.out.println("Serving " + args[0] + " at http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }
}
