// Stand-in upstream service. Run: java stubs/EchoStub.java [port]
// It answers every request with the method, the path with its query, and the x-local-token and
// x-token headers it received, one per line.

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class EchoStub {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9002;
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", ex -> {
            byte[] body = (ex.getRequestMethod() + " " + ex.getRequestURI() + "\n"
                    + "x-local-token: " + ex.getRequestHeaders().getFirst("x-local-token") + "\n"
                    + "x-token: " + ex.getRequestHeaders().getFirst("x-token") + "\n").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        System.out.println("Upstream stand-in on port " + port);
    }
}
