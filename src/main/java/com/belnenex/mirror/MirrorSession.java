package com.belnenex.mirror;

import android.os.Build;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * The mirror link to the TV on PORT: says "mirror" with the phone's model, then reports 0 when the
 * TV answers "connected", 1 when the TV's user ends mirroring ("disconnect"), 2 when the link
 * fails. ScreenRecorder sends the pictures on a second connection to the same port.
 */
public class MirrorSession {
    public static final int PORT = 51040;

    private final String host;
    private EncoderListener listener;
    private volatile Socket socket;
    private volatile boolean connected;
    private volatile boolean stopped;

    public MirrorSession(String host) {
        this.host = host;
    }

    public void setListener(EncoderListener listener) {
        this.listener = listener;
    }

    public void start() {
        Thread thread = new Thread(this::run, "mirror-session");
        thread.setDaemon(true);
        thread.start();
    }

    private void run() {
        int status = 2;
        try (Socket sock = new Socket()) {
            socket = sock;
            sock.connect(new InetSocketAddress(host, PORT), 5000);
            OutputStream out = sock.getOutputStream();
            out.write(("mirror\r\n" + Build.MODEL + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null && !stopped) {
                if (line.equals("connected")) {
                    connected = true;
                    report(0);
                } else if (line.equals("disconnect")) {
                    status = 1;
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        connected = false;
        if (!stopped) {
            report(status);
        }
    }

    private void report(int status) {
        if (listener != null) {
            listener.onStatusChanged(status);
        }
    }

    /** True while the TV has accepted the link and it is still open. */
    public boolean isConnected() {
        return connected;
    }

    public void stop() {
        stopped = true;
        Socket sock = socket;
        if (sock != null) {
            try {
                sock.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
