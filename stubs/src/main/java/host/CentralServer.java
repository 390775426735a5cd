/*
 * Stand-in for the central server that probes report to (the product cannot be had): it receives
 * what DBAnalyzerUtil.sendDBAnalyzerDataToCentral posts and prints it.
 */
package host;

import com.adventnet.nms.util.PureUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class CentralServer {

    /**
     * Listens on localhost at the port given as args[0], or else at the port of the url in
     * conf/central.properties; any path is taken. Runs until the process is ended.
     */
    public static void main(String[] args) throws Exception {
        int port;
        if (args.length > 0) {
            port = Integer.parseInt(args[0]);
        } else {
            Properties props = new Properties();
            try (InputStream in = new FileInputStream(PureUtils.rootDir + "conf" + File.separator + "central.properties")) {
                props.load(in);
            }
            port = URI.create(props.getProperty("url")).getPort();
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("---- " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " from " + exchange.getRemoteAddress());
            System.out.print(body);
            System.out.flush();
            byte[] reply = "OK\n".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        System.out.println("Central server listening on http://localhost:" + port + "/");
    }
}
