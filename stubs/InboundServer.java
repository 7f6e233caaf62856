// Stand-in for the metrics inbound server, which can't be had here: a small working replacement
// on loopback, using only the JDK. Start it by hand with `java stubs/InboundServer.java PORT`.
// It takes a POST of a JSON batch on /inbound/v1/event/register/, keeps and prints each body and
// answers 200 with how many batches and bytes it holds; anything else gets a 4xx answer.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class InboundServer {

    public static final String PATH = "/inbound/v1/event/register/";

    public final List<String> bodies = new CopyOnWriteArrayList<>();

    private final HttpServer server;
    private long bytes = 0;

    public InboundServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        byte[] in = exchange.getRequestBody().readAllBytes();
        String body = new String(in, StandardCharsets.UTF_8);
        int status;
        String answer;
        if (!PATH.equals(exchange.getRequestURI().getPath())) {
            status = 404;
            answer = "{\"error\":\"not found\"}";
        } else if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
            answer = "{\"error\":\"POST only\"}";
        } else if (!body.trim().startsWith("{\"data\":[")) {
            status = 400;
            answer = "{\"error\":\"expected a JSON batch {\\\"data\\\": [...]}\"}";
        } else {
            bodies.add(body);
            bytes += in.length;
            System.out.println("inbound batch " + bodies.size() + ": " + body);
            status = 200;
            answer = "{\"batches\":" + bodies.size() + ",\"bytes\":" + bytes + "}";
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        InboundServer server = new InboundServer(Integer.parseInt(args[0]));
        System.out.println("inbound stand-in listening on " + server.url());
    }

}
