package tvhost;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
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

import javax.imageio.ImageIO;

/**
 * Stand-in for the TV host (not the real host program): serves the control link on a TCP port
 * of this machine. Each command is "NAME\r\narg...\r\n\r\n". It answers getFeatures with its
 * features, CheckACK with "live", GETPASSWORDCONFIG with whether a password is set, CHECKPASSWORD
 * with "success" or "failed", and prints every command it receives, one line each.
 *
 * Mirroring (listenMirror): a link that says "mirror" is answered "connected" and can be cut with
 * cutMirror; a link that says "video" carries frames (4-byte length, 8-byte time, JPEG), each
 * counted, decoded and printed.
 *
 * Run: java tvhost.TvHost [port (2012)] [password (none)] [features (sn=0x500)] [mirror port]
 */
public class TvHost {
    private final ServerSocket server;
    private final String password;
    private final String features;
    private final PrintStream log;
    private final List<Socket> clients = new ArrayList<>();
    private final List<String> received = new ArrayList<>();
    private ServerSocket mirrorServer;
    private Socket mirrorLink;
    private final List<Socket> videoLinks = new ArrayList<>();
    private int frames;
    private long frameBytes;
    private BufferedImage lastFrame;

    public TvHost(int port, String password, String features, PrintStream log) throws IOException {
        this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.password = password;
        this.features = features;
        this.log = log;
        Thread acceptThread = new Thread(() -> acceptLoop(server), "tvhost-accept");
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

    /** Opens the mirror port; its links are served like those of the control port. */
    public void listenMirror(int port) throws IOException {
        mirrorServer = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptThread = new Thread(() -> acceptLoop(mirrorServer), "tvhost-mirror-accept");
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    /** The TV's user ends mirroring: the mirror link is told "disconnect". */
    public synchronized void cutMirror() throws IOException {
        mirrorLink.getOutputStream().write("disconnect\r\n".getBytes(StandardCharsets.UTF_8));
    }

    /** The picture links break (the mirror link stays). */
    public synchronized void dropVideo() throws IOException {
        for (Socket link : videoLinks) {
            link.close();
        }
        videoLinks.clear();
    }

    public synchronized int getFrames() {
        return frames;
    }

    /** The last frame received, decoded. */
    public synchronized BufferedImage getLastFrame() {
        return lastFrame;
    }

    private void readFrames(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        while (true) {
            byte[] frame = new byte[in.readInt()];
            in.readFully(frame);
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(frame, 8, frame.length - 8));
            synchronized (this) {
                frames++;
                frameBytes += frame.length + 4;
                lastFrame = image;
                log.println("tv received: frame " + frames + " (" + frameBytes + " bytes), "
                        + (image == null ? "not a picture" : image.getWidth() + "x" + image.getHeight()));
            }
        }
    }

    /** Stops answering: closes the port and every open link, as a TV that is switched off. */
    public synchronized void stop() {
        try {
            server.close();
            if (mirrorServer != null) {
                mirrorServer.close();
            }
            for (Socket client : clients) {
                client.close();
            }
        } catch (IOException ignored) {
        }
    }

    private void acceptLoop(ServerSocket server) {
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
        try (InputStream in = new BufferedInputStream(client.getInputStream()); OutputStream out = client.getOutputStream()) {
            int next;
            // byte by byte, so that a video link's frames stay in the stream after its command
            while ((next = in.read()) >= 0) {
                pending.append((char) next);
                if (pending.indexOf("\r\n\r\n") < 0) {
                    continue;
                }
                String[] lines = new String(pending.substring(0, pending.length() - 4).getBytes(StandardCharsets.ISO_8859_1),
                        StandardCharsets.UTF_8).split("\r\n");
                pending.setLength(0);
                String reply = answer(lines);
                if (lines[0].equals("video")) {
                    synchronized (this) {
                        videoLinks.add(client);
                    }
                    readFrames(in);
                } else if (lines[0].equals("mirror")) {
                    synchronized (this) {
                        mirrorLink = client;
                    }
                }
                if (reply != null) {
                    out.write(reply.getBytes(StandardCharsets.UTF_8));
                    out.flush();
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
            case "mirror":
                return "connected\r\n";
            default:
                return null;
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 2012;
        String password = args.length > 1 && !args[1].isEmpty() ? args[1] : null;
        String features = args.length > 2 ? args[2] : "sn=0x500";
        TvHost host = new TvHost(port, password, features, System.out);
        if (args.length > 3) {
            host.listenMirror(Integer.parseInt(args[3]));
        }
        System.out.println("tv listening on 127.0.0.1:" + host.getPort());
        Thread.currentThread().join();
    }
}
