/*
 * Stand-in for the shop's summary server (its backend can't be had here). Run it as
 * `java stubs/server/SummaryServer.java PORT FILE`: on this machine only, a GET of /summary answers
 * the JSON object in FILE, read afresh at each request; any other request answers 404.
 */
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class SummaryServer {

    public static void main(String[] args) throws Exception {
        Path file = Path.of(args[1]);
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            boolean summary = exchange.getRequestMethod().equals("GET")
                    && exchange.getRequestURI().getPath().equals("/summary");
            byte[] body = summary ? Files.readAllBytes(file) : new byte[0];
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(summary ? 200 : 404, summary ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }
}
