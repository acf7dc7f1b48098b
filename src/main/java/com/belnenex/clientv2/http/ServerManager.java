/*
 * Tracks a server socket and a running flag. stop clears the flag, closes the socket if present
 * and ignores errors on close.
 */
package com.belnenex.clientv2.http;

import android.content.Context;

import java.io.IOException;
import java.net.ServerSocket;

public class ServerManager {

    private ServerSocket serverSocket;
    /**
     * The field is volatile, so a stop on one thread is seen by isRunning on another.
     */
    private volatile boolean running;

    public ServerManager(Context context) {
    }


    public boolean isRunning() {
        return running;
    }

    public void stop() {
        running = false;
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException ignored) {
        }
    }


}
