/*
 * Holds one TCP socket to a fixed host and port and writes byte blocks to it. connect() must
 * succeed before send(). Each connect() call makes a new socket with a 5-second connect timeout,
 * turns off Nagle batching, sets a traffic class and a 3-second read timeout. close() releases the
 * socket and clears the field, so a later send() returns false.
 */
package com.belnenex.mirror;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public class TcpClient {

    private Socket socket;
    private String host;
    private int port;


    public TcpClient(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public boolean connect() {
        try {
            socket = new Socket();
            InetAddress address = InetAddress.getByName(host);

            // If this fails, socket stays set but unconnected, so send() then fails and returns
            // false.
            socket.connect(new InetSocketAddress(address, port), 5000);
            socket.setTcpNoDelay(true);
            socket.setTrafficClass(0x88);
            // SO_TIMEOUT limits only blocking reads; the writes in send() are not bounded by it.
            socket.setSoTimeout(3000);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public void close() {
        if (socket != null) {
            try {
                socket.close();
                // The field is cleared only when close() succeeds; after an IOException it still
                // holds the old socket.
                socket = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }






    /**
     * Writes the first length bytes and flushes. Any failure returns false, including a call made
     * without a connected socket.
     */
    public boolean send(byte[] data, int length) {
        try
        {
            OutputStream out = socket.getOutputStream();
            out.write(data, 0, length);
            socket.getOutputStream().flush();
        }
        catch (Exception e)
        {
            Log.d("belnenex", "send data failed.");
            return false;
        }

        return true;
    }
}
