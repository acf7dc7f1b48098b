package reportserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the crash report server (not the real one): takes the app's form POST on a port of
 * this machine, prints its fields and keeps them. The first `failures` posts are answered 500, the
 * rest 200.
 */
public class ReportServer {
    private final HttpServer server;
    private final List<Map<String, String>> reports = new ArrayList<>();
    private int failures;

    public ReportServer(int port, int failures, PrintStream log) throws IOException {
        this.failures = failures;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            Map<String, String> form = new LinkedHashMap<>();
            try (InputStream in = exchange.getRequestBody()) {
                for (String pair : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                                URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                    }
                }
            }
            int status;
            synchronized (this) {
                reports.add(form);
                status = this.failures-- > 0 ? 500 : 200;
            }
            log.println("report server received (" + status + "): " + form);
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/app/bugreport/interface.php";
    }

    /** Every post received so far, failed ones included, as field name to value. */
    public synchronized List<Map<String, String>> getReports() {
        return new ArrayList<>(reports);
    }

    public void stop() {
        server.stop(0);
    }
}
