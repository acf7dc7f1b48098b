package tvhost;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the TV host (not the real host program): serves the control link on a TCP port
 * of this machine. Each command is "NAME\r\narg...\r\n\r\n". It answers getFeatures with its
 * features, CheckACK with "live", GETPASSWORDCONFIG with whether a password is set, CHECKPASSWORD
 * with "success" or "failed", and prints every command it receives, one line each.
 *
 * Run: java tvhost.TvHost [port (2012)] [password (none)] [features (sn=0x500)]
 */
public class TvHost {
    private final ServerSocket server;
    private final String password;
    private final String features;
    private final PrintStream log;
    private final List<Socket> clients = new ArrayList<>();
    private final List<String> received = new ArrayList<>();

    public TvHost(int port, String password, String features, PrintStream log) throws IOException {
        this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.password = password;
        this.features = features;
        this.log = log;
        Thread acceptThread = new Thread(this::acceptLoop, "tvhost-accept");
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** The commands received so far, as "NAME arg1 arg2". */
    public synchronized List<String> getReceived() {
        return new ArrayList<>(received);
    }

    /** Stops answering: closes the port and every open link, as a TV that is switched off. */
    public synchronized void stop() {
        try {
            server.close();
            for (Socket client : clients) {
                client.close();
            }
        } catch (IOException ignored) {
        }
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                synchronized (this) {
                    clients.add(client);
                }
                Thread reader = new Thread(() -> serve(client), "tvhost-client");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        StringBuilder pending = new StringBuilder();
        byte[] buffer = new byte[4096];
        try (InputStream in = client.getInputStream(); OutputStream out = client.getOutputStream()) {
            int len;
            while ((len = in.read(buffer)) > 0) {
                pending.append(new String(buffer, 0, len, StandardCharsets.UTF_8));
                int end;
                while ((end = pending.indexOf("\r\n\r\n")) >= 0) {
                    String[] lines = pending.substring(0, end).split("\r\n");
                    pending.delete(0, end + 4);
                    String reply = answer(lines);
                    if (reply != null) {
                        out.write(reply.getBytes(StandardCharsets.UTF_8));
                        out.flush();
                    }
                }
            }
        } catch (IOException ignored) {
        }
    }

    private String answer(String[] lines) {
        String name = lines[0];
        String arg = lines.length > 1 ? lines[1] : "";
        synchronized (this) {
            received.add(String.join(" ", lines));
        }
        log.println("tv received: " + String.join(" | ", lines));
        switch (name) {
            case "getFeatures":
                return "server_features:" + features;
            case "CheckACK":
                return "live";
            case "GETPASSWORDCONFIG":
                return password == null ? "open" : "password";
            case "CHECKPASSWORD":
                return arg.equals(password) ? "success" : "failed";
            default:
                return null;
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 2012;
        String password = args.length > 1 && !args[1].isEmpty() ? args[1] : null;
        String features = args.length > 2 ? args[2] : "sn=0x500";
        TvHost host = new TvHost(port, password, features, System.out);
        System.out.println("tv listening on 127.0.0.1:" + host.getPort());
        Thread.currentThread().join();
    }
}
