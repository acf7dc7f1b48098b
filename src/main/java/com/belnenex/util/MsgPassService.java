package com.belnenex.util;

import android.content.Intent;

import com.belnenex.clientv2.ContextApp;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Writes the "command" extra of each start request to the control socket, one at a time and in
 * order, off the main thread.
 */
public class MsgPassService extends ConcurrentIntentService {

    private static final Executor WRITER = Executors.newSingleThreadExecutor();

    public MsgPassService() {
        super(WRITER);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        String command = intent == null ? null : intent.getStringExtra("command");
        Socket socket = ContextApp.getInstance().getControlSocket();
        if (command == null || socket == null) {
            return;
        }
        try {
            OutputStream out = socket.getOutputStream();
            out.write(command.getBytes());
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
