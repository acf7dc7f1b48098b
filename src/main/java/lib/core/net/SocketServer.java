/*
 * start binds and accepts on a daemon thread. stop sets the flag and closes the server socket,
 * which makes a blocked accept throw and ends the loop. Connections are served one at a time, so a
 * slow listener delays the next accept.
 */
package lib.core.net;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A TCP listener on its own named thread. Each accepted connection is handed to the listener on
 * that thread and closed afterwards.
 */
public class SocketServer {

    public interface ConnectionListener {
        void onConnected(SocketConnection connection);
    }

    private final int port;
    private final String threadName;
    private ConnectionListener listener;
    /**
     * Written by the server thread and read by stop on another thread, so it is volatile.
     */
    private volatile ServerSocket serverSocket;
    private volatile boolean stopped;

    public SocketServer(int port, String threadName) {
        this.port = port;
        this.threadName = threadName;
    }

    public void setConnectionListener(ConnectionListener listener) {
        this.listener = listener;
    }

    public void start() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ServerSocket server = new ServerSocket();
                    // Lets a restarted server bind a port whose previous socket is still closing.
                    server.setReuseAddress(true);
                    server.bind(new java.net.InetSocketAddress(port));
                    // The socket is published before the flag is checked. If stop ran before this
                    // point, it saw no socket, and this check closes it instead.
                    serverSocket = server;
                    if (stopped) {
                        server.close();
                    }
                    while (!stopped) {
                        // Throws once stop closes the socket, which lands in the catch and ends
                        // the thread.
                        Socket socket = server.accept();
                        SocketConnection connection = new SocketConnection(socket);
                        try {
                            if (listener != null) {
                                listener.onConnected(connection);
                            }
                        } finally {
                            // Runs even when the listener throws, so each connection is closed.
                            connection.close();
                        }
                    }
                } catch (IOException e) {
                    // closed by stop(), or the port is taken
                }
            }
        }, threadName);
        // A daemon thread does not keep the process alive if stop is never called.
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        stopped = true;
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException ignored) {
        }
    }
}
