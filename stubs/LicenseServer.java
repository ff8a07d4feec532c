// Stand-in for DordeZo's licence server, which can't be had here. It answers
// every activation (POST of JSON {"key", "deviceId"}) with {"valid": false}:
// no key is ever accepted. It listens where R.string.license_url points.
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenseServer {

    public static HttpServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8642), 0);
        server.createContext("/activate", exchange -> {
            exchange.getRequestBody().readAllBytes();
            byte[] answer = "{\"valid\":false}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(answer);
            }
        });
        server.start();
        return server;
    }
}
