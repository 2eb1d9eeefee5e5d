/*
 * Stand-in for the game's order server, which can't be had here. A POST prints the order and
 * answers a JSON object made from its order_id, service_id, price and desc; a GET answers the
 * product config file. Run: java stubs/server/orderserver/OrderServer.java PORT CONFIG_FILE
 */
package orderserver;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

public class OrderServer {

    public static HttpServer start(int port, String configFile) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            byte[] reply;
            if ("POST".equals(exchange.getRequestMethod())) {
                String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
                System.out.println("order: " + body);
                StringBuilder json = new StringBuilder();
                for (String pair : body.split("&")) {
                    String[] kv = pair.split("=", 2);
                    if (kv.length == 2 && List.of("order_id", "service_id", "price", "desc").contains(kv[0])) {
                        String value = URLDecoder.decode(kv[1], UTF_8).replace("\\", "\\\\").replace("\"", "\\\"");
                        json.append(json.length() > 0 ? "," : "{").append('"').append(kv[0]).append("\":\"").append(value).append('"');
                    }
                }
                reply = json.append('}').toString().getBytes(UTF_8);
            } else {
                reply = Files.readAllBytes(Paths.get(configFile));
            }
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args[1]);
        System.out.println("order server on http://localhost:" + server.getAddress().getPort() + "/");
    }
}
