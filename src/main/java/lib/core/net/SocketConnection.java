/*
 * Wraps one accepted socket, exposing its input stream and a close that ignores errors.
 */
package lib.core.net;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/** One accepted connection of a SocketServer. */
public class SocketConnection {
    private final Socket socket;

    public SocketConnection(Socket socket) {
        this.socket = socket;
    }

    public InputStream getInputStream() throws IOException {
        return socket.getInputStream();
    }

    /**
     * Safe to call repeatedly; later calls fail silently.
     */
    public void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
