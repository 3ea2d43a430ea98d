/*
 * Stand-in for the maker's licence server (a licensing service that is not rebuilt): a small HTTP
 * server on this machine that answers the activation, deactivation and ping requests of
 * com.norvanix.server.license.Activation. It refuses every request, in the reply form Activation
 * reads ({"status":"ERROR","result":<why>}), so no licence is ever issued through it.
 *
 * Start: java -cp ... licenseserver.LicenseServerStandIn [port]   (default 20980, on 127.0.0.1)
 * Point the tools at it: -DActivation.ACTIVATION_CONTROLLER=http://127.0.0.1:<port>/license/public
 */
package licenseserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;

public class LicenseServerStandIn {

    private final HttpServer server;

    public LicenseServerStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String operation = path.substring(path.lastIndexOf('/') + 1).replace(".action", "");
            ObjectNode reply = new ObjectMapper().createObjectNode();
            reply.put("status", "ERROR");
            reply.put("result", "Refused: this licence server stand-in issues no licence (" + operation + " of "
                    + exchange.getRequestURI().getQuery() + ")");
            byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    public int start() {
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = new LicenseServerStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 20980).start();
        System.out.println("Licence server stand-in (refuses every request) on http://127.0.0.1:" + port + "/license/public");
    }
}
