package tvhost;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for the TV host (not the real host program): serves the control link on a TCP port
 * of this machine. Each command is "NAME\r\narg...\r\n\r\n". It answers getFeatures with its
 * features, CheckACK with "live", GETPASSWORDCONFIG with whether a password is set, CHECKPASSWORD
 * with "success" or "failed", GETFBINFO with its screen size, GETAPPINFOSEVNET with the apps it
 * holds (little-endian, length first), drops an app on uninstallApp, and prints every command it
 * receives, one line each. It can also connect to the phone's port 12305 and send one int there
 * (1536 asks for the keyboard).
 * <p>
 * It also serves the host JSON link (openHostLink): JSON objects with no delimiter from the phone;
 * each heartbeat is answered with the modes it is set to, followed by what is waiting for the phone
 * (its answer to requestCast, and messages it was told to send), one JSON object a line.
 *
 * Run: java tvhost.TvHost [port (2012)] [password (none)] [features (sn=0x500)] [host link port (8121)]
 * then type on stdin: phone N (send N to the phone), castMode N, mirrorMode N, castReply N (1 allow,
 * 0 deny, -1 timed out), previous (the TV's previous key), or a JSON object to send, e.g. {"inviteCast":1}, {"disconnectClient":1}.
 */
public class TvHost {
    private final ServerSocket server;
    private final String password;
    private final String features;
    private final PrintStream log;
    private final List<Socket> clients = new ArrayList<>();
    private final List<String> received = new ArrayList<>();
    private final List<String> toPhone = new ArrayList<>();
    private ServerSocket hostServer;
    private volatile int castMode = -1;
    private volatile int mirrorMode = 1;
    private volatile int castReply = 1;
    /** The installed apps: name, package, removable ("0") or not ("1"). */
    private final List<String[]> apps = new ArrayList<>();
    private boolean wrongLengthOnce;
    private InetAddress phone;
    private String mediaPath;
    private String imageName;
    private boolean playing;
    private boolean previousPressed;
    private long position;
    private long since;
    private int mediaDuration = 200000;
    private int volume = 7;
    private int serverVersion = 23;

    public TvHost(int port, String password, String features, PrintStream log) throws IOException {
        this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.password = password;
        this.features = features;
        this.log = log;
        apps.add(new String[] {"Video", "tv.app.video", "0"});
        apps.add(new String[] {"Settings", "tv.app.settings", "1"});
        apps.add(new String[] {"Music", "tv.app.music", "0"});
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
            if (hostServer != null) {
                hostServer.close();
            }
            for (Socket client : clients) {
                client.close();
            }
        } catch (IOException ignored) {
        }
    }

    /** Serves the host JSON link on the port (0: any free one) and returns the port. */
    public int openHostLink(int port) throws IOException {
        hostServer = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptThread = new Thread(() -> acceptLoop(hostServer, true), "tvhost-accept-json");
        acceptThread.setDaemon(true);
        acceptThread.start();
        return hostServer.getLocalPort();
    }

    /** The modes each heartbeat reply carries: castMode -1 ask, 0 off, 1 on; mirrorMode 0, 1, 2. */
    public void setModes(int castMode, int mirrorMode) {
        this.castMode = castMode;
        this.mirrorMode = mirrorMode;
    }

    /** The answer to the next cast requests: 1 allow, 0 deny, -1 timed out. */
    public void setCastReply(int castReply) {
        this.castReply = castReply;
    }

    /** Sends the JSON object to the phone with the next heartbeat reply. */
    public synchronized void tell(String json) {
        toPhone.add(json);
    }

    /** The next app list goes out with a length field one short, as a garbled reply. */
    public synchronized void garbleNextAppList() {
        wrongLengthOnce = true;
    }

    /** The length of the files it opens from now on, in ms. */
    public synchronized void setMediaDuration(int ms) {
        mediaDuration = ms;
    }

    /** The version serverinfo reports: 22 or lower makes the players use the old polls. */
    public synchronized void setServerVersion(int version) {
        serverVersion = version;
    }

    /** The TV's own previous key: reported as position -4 until the phone opens another file. */
    public synchronized void pressPrevious() {
        previousPressed = true;
    }

    private long now() {
        return System.currentTimeMillis();
    }

    private long played() {
        return Math.min(position + (playing ? now() - since : 0), mediaDuration);
    }

    private synchronized int position() {
        if (mediaPath == null) {
            return -1;
        }
        return previousPressed ? -4 : played() >= mediaDuration ? -2 : (int) played();
    }

    /** Plays the file, pauses, seeks, sets the volume, and answers the polls. */
    private synchronized String media(String name, String arg) {
        String[] words = arg.trim().split(" ");
        switch (name + " " + words[0]) {
            case "Openfile Open":
                String path = URLDecoder.decode(words[1], StandardCharsets.UTF_8);
                if (words[2].startsWith("image")) {
                    imageName = path.substring(path.lastIndexOf('/') + 1);
                } else {
                    mediaPath = path;
                    position = 0;
                    since = now();
                    playing = true;
                    previousPressed = false;
                }
                return null;
            case "MediaControl play":
            case "MediaControl pause":
                position = played();
                since = now();
                playing = words[0].equals("play");
                return null;
            case "MediaControl seekTo":
                position = Math.min(Math.max(Integer.parseInt(words[1]), 0), mediaDuration);
                since = now();
                return null;
            case "MediaControl setVolume":
                volume = Integer.parseInt(words[1]);
                return null;
            case "KEYEVENT 24":
            case "KEYEVENT 25":
                volume = Math.min(Math.max(volume + (words[0].equals("24") ? 1 : -1), 0), 15);
                return null;
            case "MediaControl finish":
                mediaPath = null;
                playing = false;
                return null;
            case "ImageControl finish":
                imageName = null;
                return null;
            case "MediaControl getPlayingInfo":
                return mediaDuration + " " + position() + " " + volume + " 15 " + (playing ? 1 : 0);
            case "serverinfo serverinfo":
                return "version:" + serverVersion;
            case "MediaControl getMediaDuration":
                return "MediaDuration:" + mediaDuration;
            case "MediaControl getCurrentPosition":
                return "CurrentPosition:" + position();
            case "MediaControl getCurrentVolume":
                return "CurrentVolume:" + volume + "/15";
            case "MediaControl getDuration":
                return String.valueOf(mediaDuration);
            case "MediaControl getCurrentPos":
                return String.valueOf(position());
            case "MediaControl getVolume":
                return volume + "/15";
            case "ImageControl imagecurrentpos":
                return imageName == null ? "none" : "pos@" + imageName + "$";
            default:
                return null;
        }
    }

    /** Connects to port 12305 of the phone that last connected, and sends one big-endian int. */
    public void sendToPhone(int value) throws IOException {
        InetAddress address;
        synchronized (this) {
            address = phone;
        }
        try (Socket socket = new Socket(address, 12305)) {
            new DataOutputStream(socket.getOutputStream()).writeInt(value);
            log.println("tv sent to phone: " + value);
        }
    }

    private synchronized byte[] appList() throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (String[] app : apps) {
            field(body, app[0].getBytes(StandardCharsets.UTF_8));
            field(body, app[1].getBytes(StandardCharsets.UTF_8));
            field(body, "1.0".getBytes(StandardCharsets.UTF_8));
            field(body, littleEndian(Integer.parseInt(app[2])));
            field(body, icon(app[1].hashCode()));
        }
        int length = body.size() + 4 - (wrongLengthOnce ? 1 : 0);
        wrongLengthOnce = false;
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        reply.write(littleEndian(length));
        body.writeTo(reply);
        return reply.toByteArray();
    }

    private static void field(ByteArrayOutputStream out, byte[] value) throws IOException {
        out.write(littleEndian(value.length));
        out.write(value);
    }

    private static byte[] littleEndian(int v) {
        return new byte[] {(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
    }

    private static byte[] icon(int rgb) throws IOException {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) {
                image.setRGB(x, y, new Color(rgb).getRGB());
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private void acceptLoop() {
        acceptLoop(server, false);
    }

    private void acceptLoop(ServerSocket server, boolean json) {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                synchronized (this) {
                    clients.add(client);
                    phone = client.getInetAddress();
                }
                Thread reader = new Thread(() -> {
                    if (json) {
                        serveJson(client);
                    } else {
                        serve(client);
                    }
                }, "tvhost-client");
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
                    if (lines[0].equals("GETAPPINFOSEVNET")) {
                        answer(lines);
                        out.write(appList());
                        out.flush();
                        continue;
                    }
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

    private void serveJson(Socket client) {
        StringBuilder pending = new StringBuilder();
        byte[] buffer = new byte[4096];
        try (InputStream in = client.getInputStream(); OutputStream out = client.getOutputStream()) {
            int len;
            while ((len = in.read(buffer)) > 0) {
                pending.append(new String(buffer, 0, len, StandardCharsets.UTF_8));
                int end;
                while ((end = objectEnd(pending)) > 0) {
                    String reply = answerJson(pending.substring(0, end).trim());
                    pending.delete(0, end);
                    if (reply != null) {
                        out.write(reply.getBytes(StandardCharsets.UTF_8));
                        out.flush();
                    }
                }
            }
        } catch (IOException ignored) {
        }
    }

    /** The length of the first whole JSON object in the text, or 0 when it is not all there yet. */
    private static int objectEnd(CharSequence text) {
        int depth = 0;
        boolean inString = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (inString) {
                if (c == '\\') {
                    i++;
                } else if (c == '"') {
                    inString = false;
                }
            } else if (c == '"') {
                inString = true;
            } else if (c == '{') {
                depth++;
            } else if (c == '}' && --depth == 0) {
                return i + 1;
            }
        }
        return 0;
    }

    private synchronized String answerJson(String json) {
        received.add(json);
        log.println("tv received: " + json);
        Matcher heartbeat = Pattern.compile("\"heartbeat\"\\s*:\\s*(\\d+)").matcher(json);
        if (json.contains("\"requestCast\"")) {
            toPhone.add("{\"replyCastRequest\":" + castReply + "}");
        } else if (json.contains("\"cancelCastRequest\"")) {
            toPhone.removeIf(message -> message.contains("replyCastRequest"));
        } else if (heartbeat.find()) {
            StringBuilder reply = new StringBuilder("{\"replyHeartbeat\":" + heartbeat.group(1)
                    + ",\"castMode\":" + castMode + ",\"mirrorMode\":" + mirrorMode + "}");
            for (String message : toPhone) {
                reply.append('\n').append(message);
            }
            toPhone.clear();
            return reply.toString();
        }
        return null;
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
            case "GETFBINFO":
                return "1920\r\n1080\r\n";
            case "uninstallApp":
                synchronized (this) {
                    apps.removeIf(app -> app[1].equals(arg) && app[2].equals("0"));
                }
                return null;
            default:
                return media(name, arg);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 2012;
        String password = args.length > 1 && !args[1].isEmpty() ? args[1] : null;
        String features = args.length > 2 ? args[2] : "sn=0x500";
        TvHost host = new TvHost(port, password, features, System.out);
        int hostPort = host.openHostLink(args.length > 3 ? Integer.parseInt(args[3]) : 8121);
        System.out.println("tv listening on 127.0.0.1:" + host.getPort() + ", host link on " + hostPort);
        java.io.BufferedReader stdin = new java.io.BufferedReader(new java.io.InputStreamReader(System.in));
        String line;
        while ((line = stdin.readLine()) != null) {
            String[] words = line.trim().split("\\s+");
            if (words.length == 2 && words[0].equals("phone")) {
                host.sendToPhone(Integer.parseInt(words[1]));
            } else if (words[0].equals("castMode")) {
                host.setModes(Integer.parseInt(words[1]), host.mirrorMode);
            } else if (words[0].equals("mirrorMode")) {
                host.setModes(host.castMode, Integer.parseInt(words[1]));
            } else if (words[0].equals("previous")) {
                host.pressPrevious();
            } else if (words[0].equals("castReply")) {
                host.setCastReply(Integer.parseInt(words[1]));
            } else if (words[0].startsWith("{")) {
                host.tell(line.trim());
            }
        }
        Thread.currentThread().join();
    }
}
