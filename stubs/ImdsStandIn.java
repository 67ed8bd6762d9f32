/*
 * Stand-in for the Azure Instance Metadata Service, which only answers on an Azure VM's host. It is
 * not the service: it serves a document file of this machine for the one call that the library
 * makes, so that AzureIdmsUtils can be tried here. Run by the JDK alone:
 *
 *     java stubs/ImdsStandIn.java PORT DOCUMENT
 *
 * GET /metadata/instance with an api-version query and the header "Metadata: true" answers 200
 * with the document, read anew at each request; without the header or the api-version, 400 with a
 * JSON error; any other path, 404. It listens on the loopback address only.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class ImdsStandIn {

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java stubs/ImdsStandIn.java PORT DOCUMENT");
            System.exit(2);
        }
        Path document = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            if (!exchange.getRequestURI().getPath().equals("/metadata/instance")) {
                send(exchange, 404, "{\"error\": \"Not found\"}".getBytes(StandardCharsets.UTF_8));
            } else if (!"true".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Metadata"))) {
                send(exchange, 400, "{\"error\": \"Bad request. Required metadata header not specified\"}".getBytes(StandardCharsets.UTF_8));
            } else if (query == null || !("&" + query).contains("&api-version=")) {
                send(exchange, 400, "{\"error\": \"Bad request. api-version was not specified in the request\"}".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, Files.readAllBytes(document));
            }
        });
        server.start();
        System.out.println("Metadata stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/metadata/instance serving " + document);
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
