package tvhost;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.net.ServerSocket;
import java.net.Socket;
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
 * Files: on Openfile and OpenImages (sent in chunks that it joins again) it decodes the paths and
 * fetches the file from the phone's HTTP server (port 8888, or the one "auth" gave), printing what
 * it got. On Savefile it takes the file's name and answers each CopyControl with progress that it
 * counts up by 25, ending in status T.
 * <p>
 * It also serves the host JSON link (openHostLink): JSON objects with no delimiter from the phone;
 * each heartbeat is answered with the modes it is set to, followed by what is waiting for the phone
 * (its answer to requestCast, and messages it was told to send), one JSON object a line.
 * <p>
 * Mirroring (listenMirror): a link that says "mirror" is answered "connected" and can be cut with
 * cutMirror; a link that says "video" carries frames (4-byte length, 8-byte time, JPEG), each
 * counted, decoded and printed.
 * <p>
 * My Live (listenLive): camera frames come as UDP datagrams of 1450 bytes, a 44-byte big-endian
 * header (type 1, command, frame number, total length, chunk index, last chunk index, time, chunk
 * length, rotation) and the chunk. Whole frames are joined and decoded, and each one is answered
 * "next" on the control link that sent "ScreenCap start". The microphone comes on a TCP port as
 * raw PCM. After "auth" (the phone's storage root and HTTP port), "Openfile" makes it fetch the
 * file from the phone's HTTP server.
 *
 * Run: java tvhost.TvHost [port (2012)] [password (none)] [features (sn=0x500)] [host link port (8121)] [mirror port]
 * then type on stdin: phone N (send N to the phone), castMode N, mirrorMode N, castReply N (1 allow,
 * 0 deny, -1 timed out), previous (the TV's previous key), control start|stop (lock or free the
 * phone's pen), permission allowed|Denyed|timeout, askPermission NAME, or a JSON object to send,
 * e.g. {"inviteCast":1}, {"disconnectClient":1}.
 * <p>
 * The TV's screen (listenScreen, UDP 48689, shared with My Live's frames): each getScreenCap is
 * answered with a JPEG of its screen in fragments. Control permission (listenPermission, TCP
 * 53000): requests are allowed or refused as set, and askPermission goes out on the watch link.
 * Motion (listenSensors, TCP 12305): the phone's sensor messages are printed.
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
    private int appListDelay;
    private int positionDelay;
    private InetAddress phone;
    private ServerSocket mirrorServer;
    private Socket mirrorLink;
    private final List<Socket> videoLinks = new ArrayList<>();
    private int frames;
    private long frameBytes;
    private BufferedImage lastFrame;
    private DatagramSocket liveSocket;
    private OutputStream liveControl;
    private int liveFrames;
    private int liveRotation;
    private BufferedImage lastLiveFrame;
    private long audioBytes;
    private int phoneHttpPort;
    private BufferedImage fetchedPicture;
    private final StringBuilder images = new StringBuilder();
    private final List<String> fetched = new ArrayList<>();
    private String saving;
    private int copied;
    private ServerSocket audioServer;
    private String mediaPath;
    private String imageName;
    private boolean playing;
    private boolean previousPressed;
    private long position;
    private long since;
    private int mediaDuration = 200000;
    private int volume = 7;
    private int serverVersion = 23;
    private boolean positionWithDuration;
    private OutputStream controlLink;
    private int screenFrames;
    private ServerSocket permissionServer;
    private ServerSocket sensorServer;
    private String permissionReply = "allowed";
    /** The permission links that have sent no request: the last one is the phone's watch link. */
    private final List<Socket> watchLinks = new ArrayList<>();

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
            if (mirrorServer != null) {
                mirrorServer.close();
            }
            if (liveSocket != null) {
                liveSocket.close();
            }
            if (audioServer != null) {
                audioServer.close();
            }
            if (permissionServer != null) {
                permissionServer.close();
            }
            if (sensorServer != null) {
                sensorServer.close();
            }
            for (Socket client : clients) {
                client.close();
            }
        } catch (IOException ignored) {
        }
    }

    /** Opens the mirror port; its links are served like those of the control port. */
    public void listenMirror(int port) throws IOException {
        mirrorServer = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptThread = new Thread(() -> acceptLoop(mirrorServer, false), "tvhost-mirror-accept");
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

    /** Receives My Live's camera frames on the UDP port, and the microphone on the TCP port. */
    public void listenLive(int udpPort, int audioPort) throws IOException {
        listenScreen(udpPort);
        audioServer = new ServerSocket(audioPort, 50, InetAddress.getLoopbackAddress());
        Thread audio = new Thread(() -> {
            try (Socket link = audioServer.accept(); InputStream in = link.getInputStream()) {
                log.println("tv received: audio link");
                byte[] buffer = new byte[4096];
                int len;
                while ((len = in.read(buffer)) > 0) {
                    synchronized (this) {
                        audioBytes += len;
                    }
                }
            } catch (IOException ignored) {
            }
        }, "tvhost-audio");
        audio.setDaemon(true);
        audio.start();
    }

    /**
     * Opens the UDP port that the camera frames come to and that the phone asks with getScreenCap
     * (type 26) for the TV's screen: one port for both, told apart by the first int.
     */
    public synchronized void listenScreen(int udpPort) throws IOException {
        if (liveSocket == null) {
            liveSocket = new DatagramSocket(udpPort, InetAddress.getLoopbackAddress());
            Thread reader = new Thread(this::readLive, "tvhost-live");
            reader.setDaemon(true);
            reader.start();
        }
    }

    /**
     * Answers a getScreenCap with a picture of its screen (1280x720, its colour changes with each
     * frame) as a JPEG cut in at least three fragments: 44-byte big-endian header (type 1, 0, time,
     * total length, index, last index, time, fragment length, frame number), then the fragment.
     */
    private void sendScreen(java.net.SocketAddress phoneAddress) throws IOException {
        int number;
        synchronized (this) {
            number = ++screenFrames;
        }
        BufferedImage screen = new BufferedImage(1280, 720, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = screen.createGraphics();
        g.setColor(Color.getHSBColor((number % 36) / 36f, 0.8f, 0.9f));
        g.fillRect(0, 0, 1280, 720);
        g.setColor(Color.WHITE);
        g.fillRect(600, 320, 80, 80);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(screen, "jpg", jpeg);
        byte[] frame = jpeg.toByteArray();
        int count = Math.max(3, (frame.length + 1405) / 1406);
        int size = (frame.length + count - 1) / count;
        for (int i = 0; i < count; i++) {
            int from = i * size;
            int length = Math.min(size, frame.length - from);
            ByteBuffer packet = ByteBuffer.allocate(44 + length);
            packet.putInt(1).putInt(0).putLong(now()).putInt(frame.length).putInt(i).putInt(count - 1)
                    .putLong(now()).putInt(length).putInt(number).put(frame, from, length);
            liveSocket.send(new DatagramPacket(packet.array(), packet.capacity(), phoneAddress));
        }
        if (number == 1 || number % 50 == 0) {
            log.println("tv received: getScreenCap, sent screen frame " + number + " (" + frame.length
                    + " bytes in " + count + " fragments)");
        }
    }

    public synchronized int getLiveFrames() {
        return liveFrames;
    }

    public synchronized BufferedImage getLastLiveFrame() {
        return lastLiveFrame;
    }

    public synchronized int getLiveRotation() {
        return liveRotation;
    }

    public synchronized long getAudioBytes() {
        return audioBytes;
    }

    /** The picture last fetched from the phone, decoded. */
    public synchronized BufferedImage getFetchedPicture() {
        return fetchedPicture;
    }

    /** The files fetched from the phone so far, as "path bytes". */
    public synchronized List<String> getFetched() {
        return new ArrayList<>(fetched);
    }

    /** Joins the chunks of one frame number; a frame whose chunks did not all come is dropped. */
    private void readLive() {
        byte[] packet = new byte[2048];
        long frameNumber = -1;
        byte[] frame = null;
        int chunks = 0;
        while (!liveSocket.isClosed()) {
            try {
                DatagramPacket datagram = new DatagramPacket(packet, packet.length);
                liveSocket.receive(datagram);
                ByteBuffer header = ByteBuffer.wrap(packet, 0, datagram.getLength());
                if (header.getInt(0) == 26 && new String(packet, 20, header.getInt(12), StandardCharsets.US_ASCII).equals("getScreenCap")) {
                    sendScreen(datagram.getSocketAddress());
                    continue;
                }
                if (header.getInt(0) != 1) {
                    continue;
                }
                if (header.getLong(8) != frameNumber) {
                    frameNumber = header.getLong(8);
                    frame = new byte[header.getInt(16)];
                    chunks = 0;
                }
                System.arraycopy(packet, 44, frame, header.getInt(20) * 1400, header.getInt(36));
                if (++chunks == header.getInt(24) + 1) {
                    BufferedImage image = ImageIO.read(new ByteArrayInputStream(frame));
                    synchronized (this) {
                        liveFrames++;
                        lastLiveFrame = image;
                        liveRotation = header.getInt(40);
                        log.println("tv received: live frame " + liveFrames + " (" + frame.length + " bytes), "
                                + (image == null ? "not a picture" : image.getWidth() + "x" + image.getHeight())
                                + ", rotation " + liveRotation);
                        if (liveControl != null) {
                            liveControl.write("next".getBytes(StandardCharsets.UTF_8));
                            liveControl.flush();
                        }
                    }
                }
            } catch (IOException e) {
                if (liveSocket.isClosed()) {
                    return;
                }
            }
        }
    }

    /**
     * One chunk "OpenImages\r\ni\r\nn\r\n" + text: 1024 chars and a blank line but for the
     * last, which ends where the joined text ends with its blank line. Returns the chars used, or
     * -1 while the chunk is not all there.
     */
    private int openImages(StringBuilder pending) {
        String[] head = pending.toString().split("\r\n", 4);
        if (head.length < 4) {
            return -1;
        }
        int i = Integer.parseInt(head[1]);
        int n = Integer.parseInt(head[2]);
        int start = head[0].length() + head[1].length() + head[2].length() + 6;
        if (i < n - 1) {
            if (pending.length() < start + 1028) {
                return -1;
            }
            images.append(pending, start, start + 1024);
            return start + 1028;
        }
        String all = images + pending.substring(start);
        int end = all.indexOf("\r\n\r\n");
        if (end < 0) {
            return -1;
        }
        int used = start + end + 4 - images.length();
        images.setLength(0);
        String[] body = all.substring(0, end).split("\r\n");
        String dir = decode(body[0]);
        int selected = Integer.parseInt(body[2]);
        String list = decode(body[3]);
        String[] names = list.substring(1, list.length() - 1).split(", ");
        answer(new String[] {"OpenImages", dir, body[2], String.join("/", names)});
        fetch(dir + "/" + names[selected]);
        return used;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            return text;
        }
    }

    /** Gets the file from the phone's HTTP server, off the reading thread. */
    private void fetch(String path) {
        InetAddress address;
        synchronized (this) {
            address = phone;
        }
        Thread fetcher = new Thread(() -> {
            try {
                int port = phoneHttpPort > 0 ? phoneHttpPort : 8888;
                URL url = new java.net.URI("http", null, address.getHostAddress(), port, path, null, null).toURL();
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("Connection", "close");
                byte[] body;
                try (InputStream in = connection.getInputStream()) {
                    body = in.readAllBytes();
                }
                long bytes = body.length;
                BufferedImage picture = ImageIO.read(new ByteArrayInputStream(body));
                synchronized (this) {
                    fetched.add(path + " " + bytes);
                    if (picture != null) {
                        fetchedPicture = picture;
                    }
                }
                log.println("tv fetched " + path + ": " + bytes + " bytes");
            } catch (Exception e) {
                log.println("tv could not fetch " + path + ": " + e);
            }
        }, "tvhost-fetch");
        fetcher.setDaemon(true);
        fetcher.start();
    }

    /** Opens or saves the file named by "Open|Save <encoded path> <mime>". */
    private void file(String arg, boolean save) {
        String[] words = arg.split(" ");
        if (words.length < 2) {
            return;
        }
        String path = decode(words[1]);
        if (save) {
            synchronized (this) {
                saving = path.substring(path.lastIndexOf('/') + 1);
                copied = 0;
            }
        } else {
            fetch(path);
        }
    }

    private synchronized String copyProgress() {
        if (saving == null) {
            return "getCopyProgress\r\n\r\n0\r\nE\r\n";
        }
        copied = Math.min(100, copied + 25);
        return "getCopyProgress\r\n" + saving + "\r\n" + copied + "\r\n" + (copied == 100 ? "T" : "C") + "\r\n";
    }

    /** Serves the host JSON link on the port (0: any free one) and returns the port. */
    public int openHostLink(int port) throws IOException {
        hostServer = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptThread = new Thread(() -> acceptLoop(hostServer, true), "tvhost-accept-json");
        acceptThread.setDaemon(true);
        acceptThread.start();
        return hostServer.getLocalPort();
    }

    /**
     * Runs the control-permission server on the port (the phone asks on 53000): a request
     * "Connected" is answered with the reply set (allowed, Denyed or timeout), "disConnected" is
     * printed; a link that sends nothing is the phone's watch link, which tellWatch writes to and
     * whose answers are printed.
     */
    public void listenPermission(int port) throws IOException {
        permissionServer = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptThread = new Thread(() -> {
            while (!permissionServer.isClosed()) {
                try {
                    Socket link = permissionServer.accept();
                    synchronized (this) {
                        clients.add(link);
                        watchLinks.add(link);
                    }
                    Thread reader = new Thread(() -> servePermission(link), "tvhost-permission");
                    reader.setDaemon(true);
                    reader.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "tvhost-accept-permission");
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    /** The answer to the next control requests: "allowed", "Denyed" or "timeout". */
    public synchronized void setPermissionReply(String reply) {
        permissionReply = reply;
    }

    /** Writes to the phone's watch link, e.g. "askPermission\r\nTablet\r\n", "cancelAllowed", "cancel". */
    public synchronized void tellWatch(String message) throws IOException {
        Socket watchLink = watchLinks.get(watchLinks.size() - 1);
        watchLink.getOutputStream().write(message.getBytes(StandardCharsets.UTF_8));
        watchLink.getOutputStream().flush();
        log.println("tv sent on the watch link: " + message.trim().replace("\r\n", " | "));
    }

    private void servePermission(Socket link) {
        byte[] buffer = new byte[1024];
        try (InputStream in = link.getInputStream(); OutputStream out = link.getOutputStream()) {
            int len;
            while ((len = in.read(buffer)) > 0) {
                String[] lines = new String(buffer, 0, len, StandardCharsets.UTF_8).split("\r\n");
                String reply;
                synchronized (this) {
                    if (lines[0].equals("Connected") || lines[0].equals("disConnected")) {
                        watchLinks.remove(link);
                    }
                    reply = permissionReply;
                }
                answer(lines);
                if (lines[0].equals("Connected")) {
                    out.write((reply + "\r\n").getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Takes the phone's motion messages on the port (12305), one a link: a big-endian int type
     * (258/259 accelerometer on/off, 260/261 gyroscope on/off, 257 a sample: sensor type, count,
     * then the values as floats).
     */
    public void listenSensors(int port) throws IOException {
        sensorServer = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptThread = new Thread(() -> {
            while (!sensorServer.isClosed()) {
                try (Socket link = sensorServer.accept()) {
                    DataInputStream in = new DataInputStream(link.getInputStream());
                    StringBuilder message = new StringBuilder("sensor " + in.readInt());
                    if (message.toString().equals("sensor 257")) {
                        message.append(" type ").append(in.readInt());
                        for (int n = in.readInt(); n > 0; n--) {
                            message.append(' ').append(in.readFloat());
                        }
                    }
                    answer(new String[] {message.toString()});
                } catch (IOException e) {
                    if (sensorServer.isClosed()) {
                        return;
                    }
                }
            }
        }, "tvhost-sensors");
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    /** Sends a word on the phone's control link, as the TV does: "start" locks the phone's pen, "stop" frees it. */
    public synchronized void sendControl(String word) throws IOException {
        controlLink.write(word.getBytes(StandardCharsets.UTF_8));
        controlLink.flush();
        log.println("tv sent on the control link: " + word);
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

    /** The next app list goes out this many ms late, as from a busy TV. */
    public synchronized void delayNextAppList(int ms) {
        appListDelay = ms;
    }

    /** Position answers go out this many ms after they are worked out, as from a busy TV. */
    public synchronized void delayPositionAnswers(int ms) {
        positionDelay = ms;
    }

    /** The length of the files it opens from now on, in ms. */
    public synchronized void setMediaDuration(int ms) {
        mediaDuration = ms;
    }

    /** The version serverinfo reports: 22 or lower makes the players use the old polls. */
    public synchronized void setServerVersion(int version) {
        serverVersion = version;
    }

    /** Whether the getMediaDuration answer also carries the position, as the players read it. */
    public synchronized void setPositionWithDuration(boolean on) {
        positionWithDuration = on;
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
                return "MediaDuration:" + mediaDuration + (positionWithDuration ? " CurrentPosition:" + position() : "");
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
        try (InputStream in = new BufferedInputStream(client.getInputStream()); OutputStream out = client.getOutputStream()) {
            int next;
            // byte by byte, so that a video link's frames stay in the stream after its command
            while ((next = in.read()) >= 0) {
                pending.append((char) next);
                if (pending.indexOf("OpenImages\r\n") == 0) {
                    int used = openImages(pending);
                    if (used > 0) {
                        pending.delete(0, used);
                    }
                    continue;
                }
                if (pending.indexOf("\r\n\r\n") < 0) {
                    continue;
                }
                String[] lines = new String(pending.substring(0, pending.length() - 4).getBytes(StandardCharsets.ISO_8859_1),
                        StandardCharsets.UTF_8).split("\r\n");
                pending.setLength(0);
                String reply = answer(lines);
                if (lines[0].equals("getFeatures")) {
                    synchronized (this) {
                        controlLink = out;
                    }
                }
                if (lines[0].equals("ScreenCap") && lines.length > 1 && lines[1].equals("start")) {
                    synchronized (this) {
                        liveControl = out;
                    }
                } else if (lines[0].equals("auth") && lines.length > 1) {
                    phoneHttpPort = Integer.parseInt(lines[1].split(" ")[1]);
                }
                if (lines[0].equals("GETAPPINFOSEVNET")) {
                    int delay;
                    synchronized (this) {
                        delay = appListDelay;
                        appListDelay = 0;
                    }
                    Thread.sleep(delay);
                    out.write(appList());
                    out.flush();
                } else if (lines[0].equals("video")) {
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
                    if (reply.startsWith("CurrentPosition:")) {
                        int delay;
                        synchronized (this) {
                            delay = positionDelay;
                        }
                        Thread.sleep(delay);
                    }
                    out.write(reply.getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }
            }
        } catch (IOException | InterruptedException ignored) {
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
            case "mirror":
                return "connected\r\n";
            case "GETFBINFO":
                return "1920\r\n1080\r\n";
            case "Openfile":
                file(arg, false);
                return media(name, arg);
            case "Savefile":
                file(arg, true);
                return null;
            case "CopyControl":
                return copyProgress();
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
        if (args.length > 4) {
            host.listenMirror(Integer.parseInt(args[4]));
        }
        host.listenScreen(48689);
        host.listenPermission(53000);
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
            } else if (words[0].equals("control") && words.length == 2) {
                host.sendControl(words[1]);
            } else if (words[0].equals("permission") && words.length == 2) {
                host.setPermissionReply(words[1]);
            } else if (words[0].equals("askPermission") && words.length == 2) {
                host.tellWatch("askPermission\r\n" + words[1] + "\r\n");
            } else if (words[0].equals("castReply")) {
                host.setCastReply(Integer.parseInt(words[1]));
            } else if (words[0].startsWith("{")) {
                host.tell(line.trim());
            }
        }
        Thread.currentThread().join();
    }
}
