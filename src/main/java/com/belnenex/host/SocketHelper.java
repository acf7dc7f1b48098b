/*
 * Writes JSON strings to a socket and can read one reply back. Both methods take the socket from
 * the caller, log any error, and return false or null instead of throwing.
 */
package com.belnenex.host;

import android.util.Log;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.locks.ReentrantLock;

public class SocketHelper {

    static {
        new ReentrantLock();
    }

    public static boolean send(Socket socket, String json) {
        // Returns false for a null socket or a failed write. The string is written as bytes in the
        // platform default charset, with nothing appended.
        if (socket != null) {
            try {
                socket.getOutputStream().write(json.getBytes());
                socket.getOutputStream().flush();
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                Log.w("miao", "sendHostMessage error=" + e.getMessage() + ",socket=" + socket);
                return false;
            }
        }

        return false;
    }

    public static String sendAndReceive(Socket socket, String json, int timeoutMs) {
        if (socket != null && socket.isConnected()) {
            try {
                socket.getOutputStream().write(json.getBytes());
                socket.getOutputStream().flush();
                byte[] rcvBuf = new byte[1024];
                // A timeout of 0 or less leaves the socket's earlier read timeout in place, since
                // setSoTimeout stays in force for later reads on the same socket.
                if (timeoutMs > 0) {
                    socket.setSoTimeout(timeoutMs);
                }

                // A single read of at most 1024 bytes, so a longer reply is split across calls. A
                // timeout throws and yields null, and so does end of stream (-1).
                int len = socket.getInputStream().read(rcvBuf);
                if (len <= 0) {
                    return null;
                } else {
                    return new String(rcvBuf, 0, len);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.w("miao", "sendReceiveMessage err=" + e.getMessage() + ",socket info=" + socket.toString());
                return null;
            }
        } else {
            return null;
        }
    }
}
